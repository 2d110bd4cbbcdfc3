/*
 * Single callback that PlaybackNotifier invokes on the close-system-dialogs broadcast.
 */
package com.elvatro;

public interface NotificationClickListener {

	public void onNotificationClick();
}
