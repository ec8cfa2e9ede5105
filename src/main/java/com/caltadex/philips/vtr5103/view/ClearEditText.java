/*
 * Adds a clear icon, drawn as the right compound drawable, to an edit box. init takes the right
 * drawable from the layout, or falls back to icon_edit_clear, sizes it and hides it.
 * setClearIconVisible swaps the icon in and out, and onTouchEvent empties the text when a finger
 * lifts over it.
 */
package com.caltadex.philips.vtr5103.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.caltadex.philips.vtr5103.R;

/**
 * Edit box with a clear icon on the right; tapping the icon empties the box. The owner shows or
 * hides the icon with setClearIconVisible.
 */
public class ClearEditText extends AppCompatEditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.icon_edit_clear);
        }
        // Bounds are needed because setCompoundDrawables uses the drawable's own bounds; a 40 px
        // text size gives a 48 px icon.
        int size = (int) (getTextSize() * 1.2f);
        clearDrawable.setBounds(0, 0, size, size);
        setClearIconVisible(false);
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reacts only on ACTION_UP while the icon is shown. The hit area runs from the start of
        // the right drawable region to the inner edge of the right padding, and returning true
        // consumes the tap.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int iconLeft = getWidth() - getTotalPaddingRight();
            if (event.getX() >= iconLeft && event.getX() <= getWidth() - getPaddingRight()) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
