/*
 * Draws the superclass's circular image with a progress arc around it and, while the player state
 * is PAUSED, a dark filled disc with a centred pause icon on top. Callers drive the arc through
 * animateProgress, which tweens the progress field over 300 ms and invalidates on each frame, and
 * through setPlayerState. The overridden invalidate drops the cached arc rectangle, so onDraw
 * rebuilds it from the current view size on every redraw.
 */
package com.belmenix.micromusic.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belmenix.micromusic.R;
import com.belmenix.micromusic.players.MicroPlayerState;

public class ProgressImageView extends CircularImageView {

    private MicroPlayerState playerState;
    private Paint progressPaint, pausedPaint;
    private float progressStrokeWidth;
    private RectF arcBounds;
    float progress;
    private ValueAnimator animator;
    private Drawable pauseIcon;
    private int pauseIconSize;
    private float borderWidth;

    public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints(context);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

       initPaints(context);
    }

    public ProgressImageView(Context context) {
        super(context);

        initPaints(context);
    }

    private void initPaints(final Context context) {
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressStrokeWidth = context.getResources().getDimension(R.dimen.album_art_progress_stroke);
        // The superclass ring offset is set to the same width as the progress stroke.
        setRingOffset(progressStrokeWidth);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setColor(0xFFF9BC07);

        pausedPaint = new Paint();
        pausedPaint.setAntiAlias(true);
        pausedPaint.setDither(true);
        pausedPaint.setStyle(Paint.Style.FILL);
        pausedPaint.setColor(0xE6263238);

        pauseIcon = context.getResources().getDrawable(R.drawable.ic_pause_circle);

        // The icon is later drawn as a square whose side is its intrinsic height.
        pauseIconSize = pauseIcon.getIntrinsicHeight();

        borderWidth = context.getResources().getDimension(R.dimen.album_art_stroke);

        // The 0 to 1 range is only initial; animateProgress replaces the values before each start.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Animates from the value now shown, so a call made mid-animation carries on from there: with
     * progress at 0.4, a call with 0.6 tweens 0.4 to 0.6 over 300 ms, cancelling any run in
     * progress first.
     */
    public void animateProgress(float progress) {
        animator.setFloatValues(this.progress, progress);
        if(animator.isRunning()) {
            animator.cancel();
        }
        animator.start();
    }

    public void setPlayerState(MicroPlayerState playerState) {
        this.playerState = playerState;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Clearing the cached rectangle here makes every redraw, including each animation frame,
        // recompute it from the current view size.
        arcBounds = null;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(playerState == MicroPlayerState.PAUSED) {
            int cx, cy;
            // Both centre coordinates come from viewWidth, so the disc is centred only on a square
            // view.
            cx = cy = viewWidth/2;

            // The radius stays inside the ring by the stroke width plus 1.5 border widths.
            canvas.drawCircle(cx, cy, cx - progressStrokeWidth - 1.5f*borderWidth, pausedPaint);
            pauseIcon.setBounds((viewWidth - pauseIconSize)/2, (viewHeight - pauseIconSize)/2, (viewWidth - pauseIconSize)/2 + pauseIconSize, (viewHeight - pauseIconSize)/2 + pauseIconSize);
            pauseIcon.draw(canvas);
        }

        if(arcBounds == null)
            arcBounds = new RectF(progressStrokeWidth * 1.3f, progressStrokeWidth * 1.3f, viewWidth - progressStrokeWidth * 1.3f, viewHeight - progressStrokeWidth * 1.3f);
        // The sweep starts at 270 degrees, the top, and runs clockwise; progress 0.25 gives a 90
        // degree quarter arc.
        canvas.drawArc(arcBounds, 270, 360*progress, false, progressPaint);
    }

}
