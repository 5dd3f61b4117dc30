package com.welmevan.babyfunny.collections.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A row of thin vertical bars that rise and fall while a ringtone plays. One ValueAnimator runs
 * a phase from 0 to 1 over the animation duration, repeating; each bar's height is a periodic
 * function of that phase, so the loop has no jump. When stopped the bars stay where they were.
 */
public class EqualizerView extends View {

    private static final float TWO_PI = (float) (2 * Math.PI);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barCount = 40;
    private int barWidth = 6;
    private int animationDuration = 3000;
    private float phase;
    private ValueAnimator animator;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF26C6DA);
    }

    public void setBarCount(int barCount) {
        this.barCount = barCount;
        invalidate();
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    /**
     * Length in ms of one loop of the bars; applies from the next startAnimation().
     */
    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * Starts moving the bars; does nothing if they already move.
     */
    public void startAnimation() {
        if (isAnimating()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animationDuration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator repeats forever, so a page that leaves the pager must not keep it running.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (barCount <= 0 || width <= 0 || height <= 0) {
            return;
        }
        float step = (float) width / barCount;
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < barCount; i++) {
            // Whole numbers of cycles per loop (3 to 7 and 1 to 2) keep every bar periodic.
            float fast = (float) Math.sin(TWO_PI * (phase * (3 + i % 5) + i * 0.13f));
            float slow = (float) Math.sin(TWO_PI * (phase * (1 + i % 2) + i * 0.031f));
            float level = 0.1f + 0.9f * Math.abs(fast) * (0.6f + 0.4f * slow);
            float left = getPaddingLeft() + i * step + (step - barWidth) / 2f;
            canvas.drawRect(left, bottom - level * height, left + barWidth, bottom, paint);
        }
    }
}
