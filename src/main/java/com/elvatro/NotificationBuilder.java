package com.elvatro;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Notification.Builder whose chained setters return this type.
 */
@SuppressWarnings("deprecation")
public class NotificationBuilder extends Notification.Builder {

	public NotificationBuilder(Context context) {
		super(context);
	}

	@Override
	public NotificationBuilder setPriority(int priority) {
		super.setPriority(priority);
		return this;
	}

	@Override
	public NotificationBuilder setContentIntent(PendingIntent intent) {
		super.setContentIntent(intent);
		return this;
	}

	@Override
	public NotificationBuilder setCategory(String category) {
		super.setCategory(category);
		return this;
	}

	@Override
	public NotificationBuilder setWhen(long when) {
		super.setWhen(when);
		return this;
	}

	@Override
	public NotificationBuilder setOngoing(boolean ongoing) {
		super.setOngoing(ongoing);
		return this;
	}

	@Override
	public NotificationBuilder setSmallIcon(int icon) {
		super.setSmallIcon(icon);
		return this;
	}
}
