package com.belmenix.micromusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.Track;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What the service tests share: idling the main looper, waiting, and finding and touching views. */
final class Ui {
    static void idle() {
        idle(500);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while background work goes on, until done, which must come. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The queue's track titles. */
    static String titles() {
        ArrayList<String> titles = new ArrayList<>();
        for (Track track : Queue.getInstance().getTracks()) {
            titles.add(track.track);
        }
        return titles.toString();
    }

    /** The snack's button with this text, or null. */
    static View snackButton(ServicePlayer service, int textId) {
        ArrayList<View> found = new ArrayList<>();
        service.controls.findViewsWithText(found, service.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The listed search row, with an add button, titled so. */
    static View searchRow(ServicePlayer service, String title) {
        for (int i = 0; i < service.searchAdapter.getCount(); i++) {
            View row = service.searchAdapter.getView(i, null, service.list);
            TextView text = row.findViewById(R.id.title);
            if (row.findViewById(R.id.btn_add) != null && text.getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(20);
    }
}
