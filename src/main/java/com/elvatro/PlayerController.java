/*
 * Connects the UI views, the shared Queue singleton and the current MicroPlayer. The constructor
 * restores the queue and shows its current track, but no player exists until switchPlayer is
 * called, so the playback methods need that call first. Navigation methods set the queue index,
 * announce the track through the NotificationPlayerListener and start the player on the track's
 * path; that listener calls playNext back when a track ends.
 */
package com.elvatro;

import android.app.NotificationManager;
import android.content.Context;
import android.os.ResultReceiver;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.R;
import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.Track;
import com.belmenix.micromusic.players.MicroPlayerState;
import com.belmenix.micromusic.players.SpotifyPlayer;
import com.belmenix.micromusic.players.SystemPlayer;
import com.belmenix.micromusic.views.ProgressImageView;

import java.lang.reflect.InvocationTargetException;

public class PlayerController {

	private MicroPlayer player;

 	/**
 	 * The view, notification and switch fields are package-private so NotificationPlayerListener
 	 * can update them.
 	 */
 	TextView titleView;
 	TextView artistView;
 	ProgressImageView albumArt;
 	ImageView playPauseButton;
	NotificationManager notificationManager;
	PlayerSwitchListener switchListener;
	/**
	 * Created during field initialisation, before the constructor body, so the constructor can
	 * already call it.
	 */
	private PlayerEventListener playerListener = new NotificationPlayerListener(this);
	private ResultReceiver resultReceiver;
	private ViewGroup container;
	private TextView emptyText;

	public PlayerController(ProgressImageView albumArt, TextView titleView,
			TextView artistView, ImageView playPauseButton, TextView emptyText,
			IndexChangeListener indexListener, PlayerSwitchListener switchListener, ResultReceiver resultReceiver,
			ViewGroup container) {
		this.notificationManager = (NotificationManager) ApplicationPlayer.getContext().
				getSystemService(Context.NOTIFICATION_SERVICE);
		this.albumArt = albumArt;
		this.titleView = titleView;
		this.artistView = artistView;
		this.playPauseButton = playPauseButton;
		this.emptyText = emptyText;
		Queue.getInstance().setListener(indexListener);
		Queue.getInstance().restoreQueue();
		// Runs after the views and notification manager are set because onTrackChanged writes to
		// them; switchListener is assigned afterwards, which onTrackChanged does not need.
		playerListener.onTrackChanged(Queue.getInstance().getCurrentTrack());
		this.switchListener = switchListener;
		this.resultReceiver = resultReceiver;
		this.container = container;
	}

	public void togglePlayPause() {
		int index = Queue.getInstance().getCurrentIndex();
		// Index -1 means nothing is selected; with tracks present the first one is selected.
		if(index == -1	&& Queue.getInstance().getTrackCount() > 0) {
			Queue.getInstance().setCurrentIndex(0);
		}

		// From IDLE or END_OF_TRACK the current track is loaded anew by its path; in any other
		// state play() carries on with the loaded one.
		if(player.getState() == MicroPlayerState.IDLE
				|| player.getState() == MicroPlayerState.END_OF_TRACK) {
			Track track = Queue.getInstance().getCurrentTrack();
			playerListener.onTrackChanged(track);
			if(track != null) {
				player.play(track.path);
			}
		} else {
			player.play();
		}
	}


	public void pause() {
		player.pause();		
	}


	public boolean playNext(boolean force) {
		// An index at or past the track count ends the queue: the selection becomes -1, the player
		// stops, IDLE is reported and false is returned. With 3 tracks, index 3 ends playback and
		// index 2 plays the last track.
		int newIndex = Queue.getInstance().moveToNext(force);
		if(newIndex >= Queue.getInstance().getTrackCount()) {
			Queue.getInstance().setCurrentIndex(-1);
			player.stop();
			playerListener.onStateChanged(MicroPlayerState.IDLE);
			return false;
		} else {
			playIndex(newIndex);
			return true;
		}
	}


	public void playPrevious() {
		// Plays whatever index moveToPrevious returns.
		playIndex(Queue.getInstance().moveToPrevious());
	}


	public void playIndex(int index) {
		// An empty queue leaves both the selection and the player untouched.
		if(Queue.getInstance().getTrackCount() == 0) {
			return;
		}

		// The index is stored first so getCurrentTrack returns the track at that index.
		Queue.getInstance().setCurrentIndex(index);
		Track track = Queue.getInstance().getCurrentTrack();
		playerListener.onTrackChanged(track);
		if(track != null) {
			player.play(track.path);
		}
	}
	
	
	/**
	 * Same as playIndex, but only selects and displays the track without starting playback.
	 */
	public void selectIndex(int index) {
		if(Queue.getInstance().getTrackCount() == 0) {
			return;
		}
		
		Queue.getInstance().setCurrentIndex(index);
		Track track = Queue.getInstance().getCurrentTrack();
		playerListener.onTrackChanged(track);
	}

	public void switchPlayer(Class<? extends MicroPlayer> playerClass) {
		// An existing player is dropped only after the queue is cleared, the display blanked and
		// the player released.
		if(this.player != null) {
			Queue.getInstance().clearTracks();
			playerListener.onTrackChanged(null);
			this.player.release();
		}
		try {
			// Reflection needs each MicroPlayer subclass passed here to have a constructor taking
			// a ViewGroup.
			player = playerClass.getDeclaredConstructor(ViewGroup.class).newInstance(container);
			player.setListener(playerListener);
			player.setResultReceiver(resultReceiver);
			// SpotifyPlayer logs in at once; for either source the empty-list text names the
			// active source.
			if(playerClass == SpotifyPlayer.class) {
				((SpotifyPlayer)player).login();
				emptyText.setText(Html.fromHtml(ApplicationPlayer.getContext().
						getString(R.string.no_search_results_text,
								ApplicationPlayer.getContext().getString(R.string.spotify))));
			} else {
				emptyText.setText(Html.fromHtml(ApplicationPlayer.getContext().
						getString(R.string.no_search_results_text,
								ApplicationPlayer.getContext().getString(R.string.local))));
			}
			// Reached only when creation succeeded; reflection failures are printed and
			// switchListener is not told.
			switchListener.onPlayerSwitched(playerClass);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the player, which ends its progress thread and wake lock, rather than calling
	 * player.stop.
	 */
	public void stop() {
		player.release();
	}


	public Class<? extends MicroPlayer> getPlayerClass() {
		// Anything that is not a SpotifyPlayer, null included, is reported as SystemPlayer.
		return player instanceof SpotifyPlayer ? SpotifyPlayer.class : SystemPlayer.class;
	}


	public boolean seekTo(int progress) {
		return player.seekTo(progress);
	}


	public int getDuration() {
		return player.getDuration();
	}
	
	
	public int getPosition() {
		return player.getPosition();
	}


	public boolean isPlaying() {
		return player.getState() == MicroPlayerState.PLAYING;
	}


	public void resetQueue() {
		// Both branches stop playback; an empty queue blanks the display, otherwise the first
		// track is selected without playing.
		if(Queue.getInstance().getTrackCount() == 0) {
			player.stop();
			playerListener.onTrackChanged(null);
		} else {
			player.stop();
			selectIndex(0);
		}
	}
	
}
