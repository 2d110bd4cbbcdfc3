package com.elvatro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belmenix.micromusic.R;
import com.belmenix.micromusic.model.Track;
import com.belmenix.micromusic.views.DragView;

/**
 * Keeps a small overlay window beside the collapsed bubble, on the side away from the nearer
 * screen edge, showing a title and a line of text. A started track shows for a few seconds; a
 * message shows until it is tapped. While the bubble is expanded the window is hidden.
 */
public class TrackTracker {

    private static TrackTracker instance;

    /**
     * How long a started track's title and artist stay beside the bubble.
     */
    private static final int TRACK_INFO_DURATION = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private DragView bubble;
    private WindowManager.LayoutParams bubbleParams;
    private WindowManager windowManager;
    private View infoView;
    private TextView titleView;
    private TextView textView;
    private WindowManager.LayoutParams params;

    // True while there is something to show: a track within its few seconds, or an untapped
    // message.
    private boolean active;
    // The side the window is on: false right of the bubble, true left of it (AnimationHelper's
    // "alternative").
    private boolean leftSide;

    private final Runnable placeTask = new Runnable() {
        @Override
        public void run() {
            place();
        }
    };

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public static TrackTracker getInstance() {
        if (instance == null) instance = new TrackTracker();
        return instance;
    }

    private TrackTracker() {
    }

    @SuppressLint({"InflateParams", "RtlHardcoded"})
    public void register(DragView bubble) {
        this.bubble = bubble;
        bubbleParams = bubble.getWindowParams();
        Context context = bubble.getContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        infoView = LayoutInflater.from(context).inflate(R.layout.view_track_info, null);
        titleView = (TextView) infoView.findViewById(R.id.title);
        textView = (TextView) infoView.findViewById(R.id.subtitle);
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public void updateParams(WindowManager.LayoutParams bubbleParams) {
        this.bubbleParams = bubbleParams;
    }

    /**
     * Places the window after the event being handled, so a tap that expands or collapses the
     * bubble has already done so.
     */
    public void update() {
        handler.removeCallbacks(placeTask);
        handler.post(placeTask);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Same screen coordinates as the bubble's window, which sets this flag in landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        update();
    }

    /**
     * Shows the track's title and artist for a few seconds, only while the bubble is collapsed.
     */
    public void onTrackStarted(Track track) {
        if (bubble != null && bubble.getWindowToken() != null && !bubble.isExpanded()) {
            show(track.track, track.artist);
            handler.removeCallbacks(hideTask);
            handler.postDelayed(hideTask, TRACK_INFO_DURATION);
        }
    }

    /**
     * Shows title and text until tapped.
     * @return false when there is no registered bubble with an attached window to show it beside
     */
    public boolean showMessage(String title, String text) {
        if (bubble == null || bubble.getWindowToken() == null) {
            return false;
        }
        handler.removeCallbacks(hideTask);
        show(title, text);
        return true;
    }

    public void stop() {
        handler.removeCallbacks(placeTask);
        handler.removeCallbacks(hideTask);
        active = false;
        if (infoView.getParent() != null) {
            windowManager.removeView(infoView);
        }
    }

    private void show(String title, String text) {
        titleView.setText(title);
        textView.setText(text);
        active = true;
        if (infoView.getParent() == null) {
            windowManager.addView(infoView, params);
        }
        place();
    }

    private void hide() {
        handler.removeCallbacks(hideTask);
        active = false;
        place();
    }

    /**
     * Puts the window beside the bubble and slides it in, or slides it out when there is nothing
     * to show or the bubble is expanded.
     */
    @SuppressLint("RtlHardcoded")
    private void place() {
        if (infoView.getParent() == null) {
            return;
        }
        if (!active || bubble.isExpanded()) {
            if (infoView.getVisibility() == View.VISIBLE) {
                AnimationHelper.getInstance().hideTrackInfo(infoView, leftSide);
            }
            return;
        }

        Point displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);
        // A bubble in the right half is nearer the right edge, so the window goes to its left,
        // measured from the right edge; otherwise to its right.
        leftSide = bubbleParams.x + bubble.getWidth() / 2 > displaySize.x / 2;
        if (leftSide) {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = displaySize.x - bubbleParams.x;
        } else {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = bubbleParams.x + bubble.getWidth();
        }
        params.y = bubbleParams.y;
        // At least as tall as the bubble, so a short text is centred beside it.
        infoView.setMinimumHeight(bubble.getHeight());
        windowManager.updateViewLayout(infoView, params);

        if (infoView.getVisibility() != View.VISIBLE) {
            AnimationHelper.getInstance().showTrackInfo(infoView, leftSide);
        }
    }
}
