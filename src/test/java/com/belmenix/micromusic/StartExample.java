/*
 * Prints and draws the overlay windows. The window list comes from Robolectric's
 * ShadowWindowManagerImpl, in the order the windows were added, so later windows are drawn over
 * earlier ones. Each visible window gets a dim pass if it asks for one and is then drawn at a
 * position worked out from its gravity and x/y offsets. print walks each window's view tree.
 */
package com.belmenix.micromusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.device.MediaStoreStandIn;

/**
 * The start example (mvn -B test -Pstart): the host's part of a start. Fills the device's media
 * store, launches the launcher activity, starts the service it asked for, runs the main looper,
 * then prints what the overlay windows show and draws them into target/overlay.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Four tracks on two albums by two artists, so the lists have content; durations are in
        // milliseconds.
        MediaStoreStandIn store = MediaStoreStandIn.install();
        store.addTrack("Morning Light", "First Album", "The Examples", 201000);
        store.addTrack("Night Drive", "First Album", "The Examples", 187000);
        store.addTrack("Paper Boats", "Second Album", "Sample Band", 243000);
        store.addTrack("Small Hours", "Second Album", "Sample Band", 176000);

        // The launcher activity only asks for the service; that request is read back from the
        // shadow application and used to build and start the service.
        Robolectric.buildActivity(ActivityPlayer.class).create();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ServicePlayer.class, intent).create().startCommand(0, 1);
        // Three seconds of looper time let posted work and animations settle before the windows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Context context = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screen = new Point();
        windowManager.getDefaultDisplay().getSize(screen);
        // One screen-sized bitmap holds every window, composited in turn.
        Bitmap bitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF5C6770); // the home screen under the overlays

        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("window " + window.getClass().getSimpleName() + " " + params.width + "x"
                    + params.height + " at " + params.x + "," + params.y
                    + (window.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            // Hidden windows are listed in the output but neither printed in detail nor drawn.
            if (window.getVisibility() != View.VISIBLE) continue;
            print(window, "  ");
            // Dimming darkens everything drawn so far before the window goes on top; a dimAmount
            // of 0.5 gives alpha (int) 127.5 = 127.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0 && params.dimAmount > 0)
                canvas.drawColor(Color.argb((int) (255 * params.dimAmount), 0, 0, 0));
            int x = params.x, y = params.y, w = window.getWidth(), h = window.getHeight();
            int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // RIGHT gravity measures x from the right edge: on a 1080-wide screen a 200-wide
            // window with x = 10 lands at 1080 - 200 - 10 = 870. Centered gravity, and NO_GRAVITY,
            // add the offset to the centered position.
            if (horizontal == Gravity.RIGHT) x = screen.x - w - x;
            else if (horizontal == Gravity.CENTER_HORIZONTAL || params.gravity == Gravity.NO_GRAVITY) x += (screen.x - w) / 2;
            // The same rules vertically: BOTTOM measures y from the bottom edge.
            if (vertical == Gravity.BOTTOM) y = screen.y - h - y;
            else if (vertical == Gravity.CENTER_VERTICAL || params.gravity == Gravity.NO_GRAVITY) y += (screen.y - h) / 2;
            // save/restore keeps one window's translation from shifting the next.
            canvas.save();
            canvas.translate(x, y);
            window.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/overlay.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/overlay.png (" + screen.x + "x" + screen.y + ")");
    }

    /** Prints the shown views that have an id or a text, indented by depth. */
    private static void print(View view, String indent) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Prints the resource entry name, such as bubble, not the numeric id.
        String id = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Views with neither an id nor text are not printed, but their children are still walked.
        if (id != null || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text.isEmpty() ? "" : " \"" + text + "\"") + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
