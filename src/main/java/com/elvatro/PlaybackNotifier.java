package com.elvatro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.view.KeyEvent;

/**
 * While started, passes the media keys to the player controller and reports the system's
 * close-system-dialogs broadcast, sent when the user opens a notification or goes Home.
 */
public class PlaybackNotifier {

	private MediaSession session;
	private BroadcastReceiver receiver;

	public void start(Service service, final PlayerController controller, final NotificationClickListener listener) {
		session = new MediaSession(service, "PlaybackNotifier");
		session.setCallback(new MediaSession.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Acts on key down only, so one press is one action.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						controller.togglePlayPause();
						return true;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						controller.playNext(false);
						return true;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						controller.playPrevious();
						return true;
					}
				}
				return super.onMediaButtonEvent(mediaButtonIntent);
			}
		});
		session.setActive(true);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				listener.onNotificationClick();
			}
		};
		service.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	public void stop(Service service) {
		service.unregisterReceiver(receiver);
		session.release();
	}
}
