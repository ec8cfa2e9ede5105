/*
 * Draws a ring progress indicator: a full-circle track, an arc that starts at the top and sweeps
 * clockwise by progress / max, and the whole percentage centred inside. setMax and the plain
 * setProgress store the value and invalidate. The animated setProgress drives progress through a
 * ValueAnimator that invalidates on every frame. onDraw derives the stroke width, text size and
 * ring rectangle from the view's smaller side on each pass.
 */
package com.caltadex.philips.vtr5103.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.caltadex.philips.vtr5103.R;

/**
 * Ring progress: a light track with an arc for progress / max (max 100 by default) and the
 * percentage in the middle.
 */
public class CircleProgressBar extends View {

    /**
     * Stored as a float, so progress / max divides without integer truncation.
     */
    private float max = 100;
    private float progress;
    private ValueAnimator animator;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(getResources().getColor(R.color.line_color));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(getResources().getColor(R.color.blue_color));
        textPaint.setColor(getResources().getColor(R.color.blue_color));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(long progress) {
        setProgress(progress, false);
    }

    /**
     * @param animate true 时从当前进度过渡到新进度
     */
    public void setProgress(float progress, boolean animate) {
        // Cancels any running animation first, so an older animation cannot overwrite the new
        // value.
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            this.progress = progress;
            invalidate();
            return;
        }
        // Starts from the current value, even one taken mid-animation, so the arc moves on without
        // jumping back.
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircleProgressBar.this.progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the smaller side and the text a quarter: a 200 px square gives
        // a 20 px stroke and 50 px text.
        float stroke = size / 10;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4);
        // Insets the rectangle by half the stroke, because the stroke is centred on the oval's
        // edge; a 200 px square with a 20 px stroke gives a rectangle from 10 to 190.
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        rect.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(rect, 0, 360, false, trackPaint);
        // Clamps the ratio to 1 above max, and a max of 0 or less gives 0 instead of a division by
        // zero. For example, progress 45 of max 60 gives 0.75, a 270° sweep and "75%".
        float ratio = max > 0 ? Math.min(progress / max, 1f) : 0;
        canvas.drawArc(rect, -90, 360 * ratio, false, arcPaint);
        // Offsetting the baseline by half of descent plus ascent centres the digits vertically.
        canvas.drawText((int) (ratio * 100) + "%", getWidth() / 2f,
                getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
