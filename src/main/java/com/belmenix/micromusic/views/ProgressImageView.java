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
    private Paint strokePaint2, fillPaint2;
    private float strokeWidth2;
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
        strokePaint2 = new Paint();
        strokePaint2.setStyle(Paint.Style.STROKE);
        strokeWidth2 = context.getResources().getDimension(R.dimen.album_art_progress_stroke);
        setRingOffset(strokeWidth2);
        strokePaint2.setStrokeWidth(strokeWidth2);
        strokePaint2.setAntiAlias(true);
        strokePaint2.setDither(true);
        strokePaint2.setColor(0xFFF9BC07);

        fillPaint2 = new Paint();
        fillPaint2.setAntiAlias(true);
        fillPaint2.setDither(true);
        fillPaint2.setStyle(Paint.Style.FILL);
        fillPaint2.setColor(0xE6263238);

        pauseIcon = context.getResources().getDrawable(R.drawable.ic_pause_circle);

        pauseIconSize = pauseIcon.getIntrinsicHeight();

        borderWidth = context.getResources().getDimension(R.dimen.album_art_stroke);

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
        arcBounds = null;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(playerState == MicroPlayerState.PAUSED) {
            int cx, cy;
            cx = cy = viewWidth2/2;

            canvas.drawCircle(cx, cy, cx - strokeWidth2 - 1.5f*borderWidth, fillPaint2);
            pauseIcon.setBounds((viewWidth2 - pauseIconSize)/2, (viewHeight2 - pauseIconSize)/2, (viewWidth2 - pauseIconSize)/2 + pauseIconSize, (viewHeight2 - pauseIconSize)/2 + pauseIconSize);
            pauseIcon.draw(canvas);
        }

        if(arcBounds == null)
            arcBounds = new RectF(strokeWidth2 * 1.3f, strokeWidth2 * 1.3f, viewWidth2 - strokeWidth2 * 1.3f, viewHeight2 - strokeWidth2 * 1.3f);
        canvas.drawArc(arcBounds, 270, 360*progress, false, strokePaint2);
    }

}
