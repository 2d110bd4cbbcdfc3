package com.belmenix.micromusic;

import static com.belmenix.micromusic.Ui.idle;
import static com.belmenix.micromusic.Ui.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.views.DragView;
import com.elvatro.AnimationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.device.MediaStoreStandIn;

/** The bubble: tap, Back, drag, throw, bin, the first-run message and the track popup. */
@RunWith(RobolectricTestRunner.class)
public class BubbleTest {

    /**
     * Kept so a test can add tracks before start() creates the service.
     */
    private MediaStoreStandIn media;
    private ServiceController<ServicePlayer> controller;
    private ServicePlayer service;
    private DragView bubble;

    @Before
    public void setUp() {
        media = MediaStoreStandIn.install();
        // Queue is a singleton shared across tests, so a previous test's listener and tracks are
        // dropped here.
        Queue.getInstance().setListener(null);
        Queue.getInstance().clearTracks();
        // Drops the instance a previous test left in this static field.
        AnimationHelper.instance = null;
    }

    private void start() {
        // Only create() runs, so the service goes through onCreate and nothing more.
        controller = Robolectric.buildService(ServicePlayer.class).create();
        service = controller.get();
        bubble = (DragView) service.rootLayout.findViewById(R.id.bubble);
        idle(100);
    }

    private void tap() {
        // The window params hold the bubble's on-screen position, so adding 10 puts the touch
        // inside the bubble.
        WindowManager.LayoutParams p = bubble.getWindowParams();
        // A down and an up at one point with no move between them, so the pair counts as a tap and
        // not a drag.
        touch(bubble, MotionEvent.ACTION_DOWN, p.x + 10, p.y + 10);
        touch(bubble, MotionEvent.ACTION_UP, p.x + 10, p.y + 10);
    }

    private void back() {
        // Only a key release is sent, so the test relies on the root layout acting on ACTION_UP.
        service.rootLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The visible overlay window titled so, or null. */
    private View shown(String title) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Walks every view that has been added to the window manager, through Robolectric's
        // shadow.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            TextView t = v.findViewById(R.id.title);
            // Hidden windows are skipped, so a window that was only made invisible counts as not
            // shown. contentEquals compares the text's characters, so styled text also matches.
            if (t != null && v.getVisibility() == View.VISIBLE && title.contentEquals(t.getText())) return v;
        }
        return null;
    }

    @Test
    public void tapTogglesPanelAndBackClosesTopmostOverlay() {
        start();
        bubble.setImageDrawable(new ColorDrawable(Color.RED));
        // Draws the bubble once into a 64x64 bitmap before any tap.
        bubble.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        tap();
        assertTrue(bubble.isExpanded());
        assertEquals(View.VISIBLE, service.controls.getVisibility());
        tap();
        assertFalse(bubble.isExpanded());
        assertEquals(View.GONE, service.controls.getVisibility());

        tap();
        service.libraryButton.performClick(); // search, under the source tutorial
        idle();
        // Kept because the window is checked after Back, when service.popupView may point
        // elsewhere.
        View tutorial = service.popupView;
        // Each Back closes only the topmost overlay: first the tutorial window is detached, then
        // search, then the panel.
        back();
        assertNull(tutorial.getParent());
        assertEquals(View.VISIBLE, service.mainSearch.getVisibility());
        back();
        assertEquals(View.GONE, service.mainSearch.getVisibility());
        assertEquals(View.VISIBLE, service.controls.getVisibility());
        back();
        assertEquals(View.GONE, service.controls.getVisibility());
    }

    @Test
    public void dragMovesBubbleThrowGoesToEdgeAndBinStopsService() {
        start();
        WindowManager.LayoutParams p = bubble.getWindowParams();
        // Touching at the window position plus half the width lands on the bubble's centre.
        int half = bubble.getWidth() / 2;
        float density = service.getResources().getDisplayMetrics().density;
        int width = service.getResources().getDisplayMetrics().widthPixels;
        float x = p.x + half, y = p.y + half;
        touch(bubble, MotionEvent.ACTION_DOWN, x, y);
        touch(bubble, MotionEvent.ACTION_MOVE, x + 200, y + 80);
        idle(1000);
        // While dragging, the window's x is the finger's x minus half the width, so the centre
        // follows the finger. The tolerance is 2 px.
        assertEquals(x + 200 - half, p.x, 2);
        assertEquals(y + 80 - half, p.y, 2);
        // A second move at the same point leaves no speed before the release, so the side of the
        // screen decides where the bubble settles. Expected x = width − 10 dp − half; for example
        // 480 − 10×1.5 − 36 = 429.
        touch(bubble, MotionEvent.ACTION_MOVE, x + 200, y + 80); // held still, then released in the right half
        touch(bubble, MotionEvent.ACTION_UP, x + 200, y + 80);
        idle(2000);
        assertEquals(width - 10 * density - half, p.x, 2);
        assertEquals(y + 80 - half, p.y, 2);

        int height = service.getResources().getDisplayMetrics().heightPixels;
        touch(bubble, MotionEvent.ACTION_DOWN, p.x + half, p.y + half);
        // Dragged through the screen's centre to 20 px above the bottom edge, where the bin is.
        touch(bubble, MotionEvent.ACTION_MOVE, width / 2, height / 2);
        idle(300);
        touch(bubble, MotionEvent.ACTION_MOVE, width / 2, height - 20);
        idle(300);
        // While the finger is still down the service keeps running. Only the release over the bin
        // stops it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        touch(bubble, MotionEvent.ACTION_UP, width / 2, height - 20);
        idle(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Robolectric does not destroy a service after stopSelf(), so the test does it and then
        // expects every window to be gone.
        controller.destroy(); // as the system does after stopSelf()
        idle();
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
    }

    @Test
    public void firstRunMessageShowsAfterTwoSecondsOnlyOnce() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.first_run_title);
        start();
        assertNull(shown(title));
        idle(2000);
        assertNotNull(shown(title));
        controller.destroy();

        // A second service in the same test environment must not show the message again, even
        // after 3 s.
        start();
        idle(3000);
        assertNull(shown(title));
    }

    @Test
    public void startedTrackShowsBesideCollapsedBubbleForAFewSeconds() throws Exception {
        // Marks the first run as done so the first-run message does not open. commit() writes the
        // value before start() reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_after_first_run1", true).commit();
        media.addTrack("Blue Water", "Sea", "The Waves", 180000);
        start();
        // The queue is filled from the service's provider before Play is pressed.
        Queue.getInstance().setTracks(service.providerManager.getQueueTracks());
        service.rootLayout.findViewById(R.id.btn_play).performClick();
        idle();
        View info = shown("Blue Water");
        assertNotNull(info);
        assertEquals("The Waves", ((TextView) info.findViewById(R.id.subtitle)).getText().toString());
        // After 5 s the popup is hidden with GONE but is still found as a view.
        idle(5000);
        assertEquals(View.GONE, info.getVisibility());
    }
}
