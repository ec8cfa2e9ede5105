package com.caltadex.philips.vtr5103.view.loadText;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Loading text: shows the base text, then adds the characters of the animated suffix one by one
 * and starts again ("加载中." → "加载中...." → ...). Stopping leaves the text as it is.
 */
public class FadeInTextView extends AppCompatTextView {

    private static final long STEP_TIME = 400;

    private String baseText = "";
    private String animText = "";
    private int step;
    private boolean isLoading;

    private final Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isLoading) {
                return;
            }
            step = (step + 1) % (animText.length() + 1);
            setText(baseText + animText.substring(0, step));
            postDelayed(this, STEP_TIME);
        }
    };

    public FadeInTextView(Context context) {
        super(context);
    }

    public FadeInTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param text     固定显示的文字
     * @param animText 逐个显示的文字
     */
    public void setTextString(String text, String animText) {
        this.baseText = text;
        this.animText = animText;
        step = 0;
        setText(text);
    }

    public void startFadeInAnimation() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        step = 0;
        postDelayed(stepRunnable, STEP_TIME);
    }

    public void stopFadeInAnimation() {
        isLoading = false;
        removeCallbacks(stepRunnable);
    }

    public boolean isLoading() {
        return isLoading;
    }
}
