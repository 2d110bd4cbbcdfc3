/*
 * Draws three accent-coloured rectangles over the image and animates each bar's top edge with its
 * own ValueAnimator, kept in an array so attach and detach can restart and cancel them together.
 * Each update callback moves one bar's top and invalidates the padded area; onDraw paints all
 * three from the shared Rect fields. The second and third animators start 112 and 224 ms after the
 * first, so the bars move out of phase.
 */
package com.belmenix.micromusic.views;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belmenix.micromusic.R;

/**
 * Three bars 3 dp wide and 15 dp tall, bouncing in turn from construction onward while the view
 * is attached to a window.
 */
public class JumpingBars extends ImageView {

    /**
     * initBars fills it in bar order; attach and detach loop over all three, so none is null once
     * construction ends.
     */
    private final ValueAnimator[] animators = new ValueAnimator[3];
    private Paint barPaint;
    private float density;
    /**
     * Changed in place by the animators and read by onDraw; after initBars only the top of each
     * changes.
     */
    Rect bar1Bounds;
    Rect bar2Bounds;
    Rect bar3Bounds;

    @SuppressLint("NewApi")
    public JumpingBars(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBars();
    }

    public JumpingBars(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBars();
    }

    public JumpingBars(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBars();
    }

    public JumpingBars(Context context) {
        super(context);
        initBars();
    }

    private void initBars() {
        density = getContext().getResources().getDisplayMetrics().density;
        barPaint = new Paint();
        barPaint.setColor(getContext().getResources().getColor(R.color.main_accent));
        barPaint.setStyle(Paint.Style.FILL);
        // Left padding alone serves as the offset on both axes and is read once here, so padding
        // set later does not move the bars.
        final int paddingLeft = getPaddingLeft();

        // At density 2 with padding 4: bar 1 spans x 4 to 10, bar 2 16 to 22, bar 3 28 to 34, each
        // y 4 to 34, leaving 3 dp gaps.
        bar1Bounds = new Rect(paddingLeft, paddingLeft, (int) (3 * density) + paddingLeft, (int) (15 * density) + paddingLeft);
        bar2Bounds = new Rect((int) (6 * density) + paddingLeft, paddingLeft, (int) (9 * density) + paddingLeft, (int) (15 * density) + paddingLeft);
        bar3Bounds = new Rect((int) (12 * density) + paddingLeft, paddingLeft, (int) (15 * density) + paddingLeft, (int) (15 * density) + paddingLeft);

        // Tops travel from the padding down to 12 dp below it, so at the far end each bar is 3 dp
        // tall: 34 - 28 = 6 px at density 2.
        ValueAnimator va = ValueAnimator.ofInt(paddingLeft, (int) (12 * density) + paddingLeft);
        // Reversing and infinite, so one full bounce takes 600 ms until the view is detached.
        va.setRepeatMode(ValueAnimator.REVERSE);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int y = (int) animation.getAnimatedValue();
                bar1Bounds.set(bar1Bounds.left, y, bar1Bounds.right, bar1Bounds.bottom);
                // Invalidating only the padded area redraws the bars without the full view bounds.
                invalidate(paddingLeft, paddingLeft, getWidth() - paddingLeft, getHeight() - paddingLeft);
            }
        });
        // Started here, before the view is attached; onAttachedToWindow restarts only those not
        // already running.
        va.start();
        animators[0] = va;

        va = ValueAnimator.ofInt(paddingLeft, (int) (12 * density) + paddingLeft);
        va.setRepeatMode(ValueAnimator.REVERSE);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setDuration(300);
        // Delays of 112 and 224 ms set the phase of bars 2 and 3 against bar 1.
        va.setStartDelay(112);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int y = (int) animation.getAnimatedValue();
                bar2Bounds.set(bar2Bounds.left, y, bar2Bounds.right, bar2Bounds.bottom);
                invalidate(paddingLeft, paddingLeft, getWidth() - paddingLeft, getHeight() - paddingLeft);
            }
        });
        va.start();
        animators[1] = va;

        va = ValueAnimator.ofInt(paddingLeft, (int) (12 * density) + paddingLeft);
        va.setRepeatMode(ValueAnimator.REVERSE);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setDuration(300);
        va.setStartDelay(224);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int y = (int) animation.getAnimatedValue();
                bar3Bounds.set(bar3Bounds.left, y, bar3Bounds.right, bar3Bounds.bottom);
                invalidate(paddingLeft, paddingLeft, getWidth() - paddingLeft, getHeight() - paddingLeft);
            }
        });
        va.start();
        animators[2] = va;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (ValueAnimator animator : animators) {
            // Restarts animators that a detach cancelled; ones still running from construction are
            // left alone.
            if (!animator.isStarted()) animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        for (ValueAnimator animator : animators) {
            // Cancelling leaves each bar's top where it stopped until the next attach restarts it
            // from the beginning.
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the bars paint on top of it.
        super.onDraw(canvas);

        canvas.drawRect(bar1Bounds, barPaint);
        canvas.drawRect(bar2Bounds, barPaint);
        canvas.drawRect(bar3Bounds, barPaint);
    }
}
