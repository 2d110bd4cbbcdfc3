/*
 * A RelativeLayout that hides the descendant with id icon1 in landscape and shows it otherwise.
 * The check runs after every addView overload, so it applies as children are inflated or added,
 * and again on each configuration change; the icon view is looked up once and then cached.
 */
package com.belmenix.micromusic.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belmenix.micromusic.R;

public class EmptyQueueRelativeLayout extends RelativeLayout {
    @SuppressLint("NewApi")
    public EmptyQueueRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EmptyQueueRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EmptyQueueRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyQueueRelativeLayout(Context context) {
        super(context);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        updateIconVisibility();
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        updateIconVisibility();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateIconVisibility();
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        updateIconVisibility();
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateIconVisibility();
    }

    /**
     * Found lazily because it may not exist yet when the first child is added; it stays null until
     * a view with that id is in the layout.
     */
    private View iconView;

    private void updateIconVisibility() {
        if (iconView == null) {
            iconView = findViewById(R.id.icon1);
        }
        if (iconView != null) {
            // addView has no configuration at hand, so the current one is read from the resources.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unlike updateIconVisibility, this path has no null check, so icon1 must be in the layout
        // by the first configuration change.
        if (iconView == null) {
            iconView = findViewById(R.id.icon1);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }
    }
}
