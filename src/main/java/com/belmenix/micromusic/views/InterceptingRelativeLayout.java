/*
 * A RelativeLayout that logs each close-system-dialogs notice the view receives, with its reason,
 * and forwards the reason to a registered StatusListener.
 */
package com.belmenix.micromusic.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.elvatro.StatusListener;

public class InterceptingRelativeLayout extends RelativeLayout {
    @SuppressLint("NewApi")
    public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptingRelativeLayout(Context context) {
        super(context);
    }

    @Override
    public void onCloseSystemDialogs(String reason) {
        Log.d("n7.InterceptingRelativeLayout", "onCloseSystemDialogs: " + reason);
        // Without a listener only the log line is written.
        if (systemDialogListener != null) {
            systemDialogListener.onMessage(reason);
        }
    }

    /**
     * Holds one listener; a later set replaces it, and setting null stops the forwarding.
     */
    private StatusListener systemDialogListener;

    public void setSystemDialogListener(StatusListener systemDialogListener) {
        this.systemDialogListener = systemDialogListener;
    }
}
