// Stand-in for the Spotify Android player SDK (com.spotify.sdk.android.player), written from
// what SpotifyPlayer calls. It plays nothing and answers as a free account.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.spotify.sdk.android.player.PlayerNotificationCallback.ErrorType;
import com.spotify.sdk.android.player.PlayerNotificationCallback.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * A streaming player that keeps time without sound: each track lasts TRACK_MS. Login fails
 * unless the account is premium. Every callback comes on the main thread, with the state at the
 * time of the event.
 */
public class Player {

    public interface InitializationObserver {
        void onInitialized(Player player);

        void onError(Throwable error);
    }

    /**
     * Every track lasts this fixed 180000 ms (three minutes) whatever its URI, unlike the real
     * SDK, where each track keeps its own length.
     */
    static final int TRACK_MS = 180000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerNotificationCallback> notificationCallbacks = new ArrayList<PlayerNotificationCallback>();
    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<ConnectionStateCallback>();
    private boolean shutdown;
    private boolean loggedIn;
    private String trackUri;
    private boolean playing;
    private int positionInMs;
    // Uptime at which positionInMs was taken while playing
    private long positionTakenAt;

    private final Runnable trackEnd = new Runnable() {
        @Override
        public void run() {
            playing = false;
            positionInMs = TRACK_MS;
            report(EventType.END_OF_CONTEXT);
            trackUri = null;
        }
    };

    Player() {
    }

    public boolean isShutdown() {
        return shutdown;
    }

    void shutdown() {
        shutdown = true;
        handler.removeCallbacks(trackEnd);
    }

    public void addPlayerNotificationCallback(PlayerNotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.add(callback);
    }

    // Nothing is streamed, so the network and the bitrate change nothing.
    public void setConnectivityStatus(Connectivity connectivity) {
    }

    public void setPlaybackBitrate(PlaybackBitrate bitrate) {
    }

    /**
     * A free account cannot stream, so its login fails.
     */
    public void login(String accessToken) {
        // The access token is ignored here: the result depends only on the static premium flag,
        // whereas the real SDK logs in to Spotify with the token it is given.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loggedIn = Spotify.premium;
                for (ConnectionStateCallback callback : new ArrayList<ConnectionStateCallback>(connectionCallbacks)) {
                    if (loggedIn) {
                        callback.onLoggedIn();
                    } else {
                        callback.onLoginFailed(new Exception("Login failed: playback requires a Spotify Premium account"));
                    }
                }
            }
        });
    }

    public void logout() {
        pauseClock();
        loggedIn = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionStateCallback callback : new ArrayList<ConnectionStateCallback>(connectionCallbacks)) {
                    callback.onLoggedOut();
                }
            }
        });
    }

    /**
     * Starts the track from its beginning: TRACK_START, then PLAY.
     */
    public void play(String uri) {
        if (!loggedIn) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerNotificationCallback callback : new ArrayList<PlayerNotificationCallback>(notificationCallbacks)) {
                        callback.onPlaybackError(ErrorType.ERROR_NOT_LOGGED_IN, "Not logged in");
                    }
                }
            });
            return;
        }
        trackUri = uri;
        positionInMs = 0;
        startClock();
        report(EventType.TRACK_START);
        report(EventType.PLAY);
    }

    public void pause() {
        pauseClock();
        report(EventType.PAUSE);
    }

    public void resume() {
        if (trackUri != null && !playing) {
            startClock();
            report(EventType.PLAY);
        }
    }

    public void clearQueue() {
        pauseClock();
        trackUri = null;
        positionInMs = 0;
    }

    public void seekToPosition(int positionInMs) {
        boolean wasPlaying = playing;
        pauseClock();
        this.positionInMs = positionInMs;
        if (wasPlaying) {
            startClock();
        }
    }

    public void getPlayerState(final PlayerStateCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayerState(state());
            }
        });
    }

    private void startClock() {
        playing = true;
        positionTakenAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(trackEnd);
        handler.postDelayed(trackEnd, TRACK_MS - positionInMs);
    }

    private void pauseClock() {
        if (playing) {
            positionInMs = state().positionInMs;
            playing = false;
        }
        handler.removeCallbacks(trackEnd);
    }

    private PlayerState state() {
        PlayerState state = new PlayerState();
        state.playing = playing;
        state.positionInMs = playing ? (int) Math.min(TRACK_MS, positionInMs + SystemClock.uptimeMillis() - positionTakenAt) : positionInMs;
        state.durationInMs = trackUri != null ? TRACK_MS : 0;
        return state;
    }

    private void report(final EventType event) {
        final PlayerState state = state();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerNotificationCallback callback : new ArrayList<PlayerNotificationCallback>(notificationCallbacks)) {
                    callback.onPlaybackEvent(event, state);
                }
            }
        });
    }
}
