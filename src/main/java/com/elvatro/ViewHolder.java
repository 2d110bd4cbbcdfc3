/*
 * Holds one queue row's child views so QueueAdapter can rebind them without lookups; removed marks
 * a collapsed row that must not be reused.
 */
package com.elvatro;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.belmenix.common.AutoImageView;

class ViewHolder {
	public AutoImageView image;
	public TextView title, subtitle;
	public ImageView nowPlayingOverlay;
	public SwipeLayout swipeLayout;
	public View deleteOverlay;
	public View rippleHolder;
	boolean removed;
}
