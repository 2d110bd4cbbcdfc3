/*
 * Notification style that holds a big picture and an optional large icon, set through chained
 * setters that each return this.
 */
package com.elvatro;

import android.graphics.Bitmap;

/**
 * Style for showing a large picture in notifications
 */
public class BigPictureStyle extends NotificationStyle {
	boolean hasLargeIcon;
	Bitmap bigLargeIcon, bigPicture;
	public BigPictureStyle() {
	}
	public BigPictureStyle(NotificationBuilder builder) {
		setBuilder(builder);
	}

	public BigPictureStyle setBigContentTitle(CharSequence title) {
		bigContentTitle = NotificationBuilder.limitCharSequenceLength(title);
		return this;
	}

	public BigPictureStyle setSummaryText(CharSequence cs) {
		summaryText = NotificationBuilder.limitCharSequenceLength(cs);
		summaryTextSet = true;
		return this;
	}

	public BigPictureStyle bigPicture(Bitmap picture) {
		bigPicture = picture;
		return this;
	}

	public BigPictureStyle bigLargeIcon(Bitmap icon) {
		bigLargeIcon = icon;
		// The flag records that bigLargeIcon was called, so a null icon passed in can be told
		// apart from an icon that was never set.
		hasLargeIcon = true;
		return this;
	}
}
