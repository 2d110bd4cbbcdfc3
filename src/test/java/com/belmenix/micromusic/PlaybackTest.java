package com.belmenix.micromusic;

import static com.belmenix.micromusic.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.providers.SystemProvider;
import com.elvatro.AudioFocusManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.device.MediaStoreStandIn;

/**
 * Playback through ServicePlayer on tracks from the device's media store: the panel's buttons
 * and a track's end, the queue list, the empty queue's Shuffle, persistence, the notification,
 * media keys and audio focus.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private MediaStoreStandIn store;
    private ServiceController<ServicePlayer> controller;
    private ServicePlayer service;

    @Before
    public void setUp() {
        addTracks();
        Queue queue = Queue.getInstance();
        queue.setListener(null);
        queue.clearTracks();
        queue.setRepeatMode(Queue.RepeatMode.OFF);
        queue.setShuffleMode(Queue.ShuffleMode.OFF);
        // Set to null through reflection. Without it, focus requests from an earlier test's
        // service would still be recorded, and the test that expects no focus request before Play
        // would fail.
        ReflectionHelpers.setStaticField(AudioFocusManager.class, "instance", null);
    }

    private void addTracks() {
        store = MediaStoreStandIn.install();
        store.addTrack("Alpha", "First", "Ann", 60000);
        store.addTrack("Bravo", "First", "Ann", 60000);
        store.addTrack("Charlie", "Second", "Bob", 60000);
    }

    // The media store's tracks by title: Alpha, Bravo, Charlie
    private void queueAll() {
        Queue.getInstance().setTracks(new SystemProvider(RuntimeEnvironment.getApplication()).getQueueTracks());
    }

    private void start() {
        controller = Robolectric.buildService(ServicePlayer.class).create();
        service = controller.get();
        // Runs the main-looper tasks that are due now, without moving the clock forward.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        service.rootLayout.findViewById(id).performClick();
        idle();
    }

    private String title() {
        return ((TextView) service.rootLayout.findViewById(R.id.main_title)).getText().toString();
    }

    // A horizontal swipe on the expanded panel's title, as the window hands it on
    private void swipeTitle(int dx, int endAction) {
        View text = service.rootLayout.findViewById(R.id.bubble_text);
        // The swipe starts 10 px inside the title's left edge, at half its height, in root-layout
        // coordinates because the events go to the root layout.
        float x = text.getLeft() + 10, y = text.getTop() + text.getHeight() / 2f;
        // No frame callback runs between the down, move and end events. Frames resume after them.
        ShadowChoreographer.setPaused(true);
        Ui.touch(service.rootLayout, MotionEvent.ACTION_DOWN, x, y);
        Ui.touch(service.rootLayout, MotionEvent.ACTION_MOVE, x + dx, y);
        Ui.touch(service.rootLayout, endAction, x + dx, y);
        ShadowChoreographer.setPaused(false);
    }

    private int imageOf(int id) {
        // The resource id a button's current drawable was loaded from, so icons can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) service.rootLayout.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void panelButtonsAndTrackEndDrivePlayback() {
        queueAll();
        start();

        click(R.id.btn_play);
        assertTrue(service.playerController.isPlaying());
        assertEquals("Alpha", title());
        // onShown is called as it is when the panel appears, and 100 ms pass before the swipe.
        service.onShown();
        Ui.idle(100);
        swipeTitle(200, MotionEvent.ACTION_UP);
        // A 200 px swipe to the right seeks at least 4000 ms forward.
        assertTrue("a swipe on the title seeks", service.playerController.getPosition() >= 4000);
        click(R.id.btn_play);
        assertFalse(service.playerController.isPlaying());
        // While paused, a swipe ended by ACTION_CANCEL must leave the position fixed, and it must
        // stay fixed through the next second.
        swipeTitle(200, MotionEvent.ACTION_CANCEL);
        int position = service.playerController.getPosition();
        Ui.idle(1000);
        assertEquals("a cancelled swipe stops seeking", position, service.playerController.getPosition());
        click(R.id.btn_next);
        assertEquals("Bravo", title());
        assertTrue(service.playerController.isPlaying());
        click(R.id.btn_prev);
        assertEquals("Alpha", title());

        // 61 s is longer than the 60000 ms track, so Alpha ends and Bravo starts on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("the next track plays at a track's end", "Bravo", title());
        assertTrue(service.playerController.isPlaying());
        // From Bravo, Next goes to Charlie, and Next on the last track stops playback instead of
        // wrapping.
        click(R.id.btn_next);
        click(R.id.btn_next);
        assertFalse("Next on the last track stops", service.playerController.isPlaying());
        assertFalse("the wake lock goes with playback", ShadowPowerManager.getLatestWakeLock().isHeld());

        // Each tap moves repeat one step: off to all, then all to once. The icon follows each
        // step.
        click(R.id.btn_repeat);
        assertEquals(Queue.RepeatMode.ALL, Queue.getInstance().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_all, imageOf(R.id.btn_repeat));
        click(R.id.btn_repeat);
        assertEquals(R.drawable.ic_repeat_once, imageOf(R.id.btn_repeat));
        click(R.id.btn_shuffle);
        assertEquals(Queue.ShuffleMode.ON, Queue.getInstance().getShuffleMode());
        assertEquals(R.drawable.ic_shuffle, imageOf(R.id.btn_shuffle));
    }

    @Test
    public void tapOnQueueRowPlaysIt() {
        queueAll();
        start();
        service.onShown();
        idle();

        // The third row is Charlie. The tap goes to the ripple holder inside the row.
        service.list.getChildAt(2).findViewById(R.id.ripple_holder).performClick();
        idle();
        assertEquals("Charlie", title());
        assertEquals(2, Queue.getInstance().getCurrentIndex());
        assertTrue(service.playerController.isPlaying());

        // Fresh rows whose bars keep moving while no frame runs, then search takes the list
        ShadowChoreographer.setPaused(true);
        ListView list = service.list;
        // Setting the same adapter again, then measuring and laying out at the current size,
        // rebuilds the rows. Their animations register while frames are paused.
        list.setAdapter(list.getAdapter());
        list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(9, AnimationHandler.getAnimationCount());
        // Handing the list to the search adapter takes the queue rows off, and every one of their
        // animations must stop.
        list.setAdapter(service.searchAdapter);
        ShadowChoreographer.setPaused(false);
        assertEquals("the bars of rows taken off stop", 0, AnimationHandler.getAnimationCount());
    }

    @Test
    public void emptyQueueShuffleLoadsEveryTrack() throws InterruptedException {
        // An empty store first. The 300 ms real sleep gives Shuffle time to find nothing.
        MediaStoreStandIn.install();
        start();
        View shuffle = service.rootLayout.findViewById(R.id.empty_view).findViewById(R.id.btn_shuffle);
        shuffle.performClick();
        Thread.sleep(300);
        idle();
        assertEquals("no tracks, nothing to shuffle", 0, Queue.getInstance().getTrackCount());

        // A new store with the three tracks, then the same Shuffle button loads all of them and
        // starts playing.
        addTracks();
        shuffle.performClick();
        await(() -> service.playerController.isPlaying());

        Queue queue = Queue.getInstance();
        assertEquals(3, queue.getTrackCount());
        assertEquals(Queue.ShuffleMode.ON, queue.getShuffleMode());
        assertTrue(service.playerController.isPlaying());
        // The panel shows whichever track shuffle made current.
        assertEquals(queue.getCurrentTrack().track, title());
    }

    @Test
    public void queueSavedOnDestroyComesBackOnStart() {
        queueAll();
        start();
        click(R.id.btn_play);
        click(R.id.btn_next);
        // Before destroy: Bravo is current, repeat is all and the tracks filter is off.
        click(R.id.btn_repeat);
        click(R.id.btn_tracks);
        controller.destroy();

        // The in-memory queue is wiped, so whatever the second service shows comes from what was
        // saved on destroy.
        Queue.getInstance().clearTracks();
        Queue.getInstance().setRepeatMode(Queue.RepeatMode.OFF);
        start();
        assertEquals(3, Queue.getInstance().getTrackCount());
        assertEquals("Bravo", title());
        assertEquals(R.drawable.ic_repeat_all, imageOf(R.id.btn_repeat));
        assertEquals(R.drawable.ic_filter_tracks_disabled, imageOf(R.id.btn_tracks));
    }

    @Test
    public void notificationMediaKeysAndAudioFocus() {
        queueAll();
        start();
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(12456421);
        // Before anything plays, the notification shows the bubble_active text at minimum
        // priority, and no audio focus has been requested.
        assertEquals(context.getString(R.string.bubble_active), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.PRIORITY_MIN, notification.priority);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.playerController.isPlaying());
        // Starting playback from a media key requests AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        notification = shadowOf(notifications).getNotification(12456421);
        assertEquals("Bravo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ann - First", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With a track playing, the notification shows its title and "artist - album" at default
        // priority.
        assertEquals(Notification.PRIORITY_DEFAULT, notification.priority);

        // With pref_show_notification off, the next update goes back to minimum priority but still
        // shows the current title.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_notification", false).commit();
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        notification = shadowOf(notifications).getNotification(12456421);
        assertEquals("Alpha", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.PRIORITY_MIN, notification.priority);
    }

    // Delivers a key as the system does, to the callback of the service's media session
    private void pressMediaKey(int keyCode) {
        Object notifier = ReflectionHelpers.getField(service, "notifier");
        MediaSession session = ReflectionHelpers.getField(notifier, "session");
        // Goes from the service's notifier to its MediaSession. The session's own mCallback wraps
        // the registered callback in a field of the same name.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        // The key travels as the system sends it: an ACTION_MEDIA_BUTTON intent carrying a
        // key-down event in EXTRA_KEY_EVENT.
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle();
    }
}
