/*
 * Takes every touch away from its children and turns a horizontal drag into repeated seeks on a
 * PlayerController. Once the finger has moved more than 30 dp from where it went down, a runnable
 * seeks by 20 times the pixel offset and reposts itself every 300 ms until the finger lifts or the
 * gesture is cancelled.
 */
package com.belmenix.micromusic.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.elvatro.PlayerController;

public class SeekInterceptorLinearLayout extends LinearLayout {

    private float touchStartX;
    PlayerController player;
    int seekAmount;
    private float seekThreshold;
    private boolean seeking;

    @SuppressLint("NewApi")
    public SeekInterceptorLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSeekThreshold();
    }

    public SeekInterceptorLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSeekThreshold();
    }

    public SeekInterceptorLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initSeekThreshold();
    }

    public SeekInterceptorLinearLayout(final Context context) {
        super(context);
        initSeekThreshold();
    }

    public void setPlayer(PlayerController player) {
        this.player = player;
    }

    private void initSeekThreshold() {
        // Converts 30 dp to pixels; at density 2 a drag must pass 60 px before seeking starts.
        seekThreshold = getContext().getResources().getDisplayMetrics().density * 30;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Returning true for every event sends the whole gesture to onTouchEvent, so children
        // receive no touches.
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                if(Math.abs(touchStartX - event.getRawX()) > seekThreshold) {
                    // The sign follows the drag direction: 50 px to the right gives 50, then 1000
                    // after the multiplier; leftward drags give negative values.
                    seekAmount = (int) -(touchStartX - event.getRawX());
                    seekAmount *= 20;

                    // The flag keeps a single self-reposting runnable chain alive while the finger
                    // keeps moving.
                    if(!seeking) {
                        seeking = true;
                        post(seekRunnable);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing the pending callback ends the repeating seek chain.
                removeCallbacks(seekRunnable);
                seeking = false;
                break;
        }

        return super.onTouchEvent(event);
    }

    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // The player must be set before a drag, and seekAmount is reread on each run, so
            // moving the finger further changes the step while seeking.
            final int seekPosition = player.getPosition() + seekAmount;
            Log.d("TAG", "Seek amount: " + seekAmount + ", seek position: " + seekPosition);
            player.seekTo(seekPosition);

            postDelayed(seekRunnable, 300);
        }
    };

}
