/*
 * Tests run under Robolectric with native graphics, against a loopback HTTP server that serves
 * blank PNGs of chosen sizes. load lays the view out, sets a url and then alternates running
 * main-looper work with short sleeps until the listener answers. The listener records each answer
 * in order, a Source for a loaded image or "failed". The AutoImageView2 tests lay out their own
 * views and inspect the pixels they draw.
 */
package com.belmenix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.belmenix.micromusic.R;
import com.elvatro.AutoImageView2Listener;
import com.elvatro.AutoImageViewListener;
import com.handlerexploit.prime.utils.ImageManager.Source;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubs.device.MediaStoreStandIn;

/** Artwork urls and default images loading into the image views, through the image manager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoImageViewTest {
    /**
     * answers holds the listener's results in arrival order: a Source or a Bitmap for a load,
     * "failed" for a failure.
     */
    private HttpServer server;
    private AutoImageView view;
    private final ArrayList<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        MediaStoreStandIn.install();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/art.png", 200, 200);
        serve("/wide.png", 400, 100);
        server.start();

        // The default image is set before any load, so missingArtworkKeepsThePlaceholder can check
        // it survives a failure.
        view = new AutoImageView(RuntimeEnvironment.getApplication());
        view.setDefaultResId(R.drawable.ic_album_0);
        view.listener = listener();
    }

    private AutoImageViewListener listener() {
        return new AutoImageViewListener() {
            @Override
            public void onViewLoaded(AutoImageView v, Bitmap bitmap, Source source) {
                answers.add(source);
            }

            @Override
            public void onViewFailed(AutoImageView v) {
                answers.add("failed");
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void artworkUrlLoadsIntoTheViewWithinItsSize() {
        // 50 is a quarter of the 200 px source, the last halving that stays at least as large as
        // the 48 px view.
        load(url("/art.png"), 48, 48);
        assertEquals(Source.NETWORK, answers.get(0));
        assertEquals(50, shownWidth());
    }

    @Test
    public void artworkLoadsWithinTheSizeOfAWideViewOrOneLaidOutLater() {
        // 400 by 100 quartered is exactly 100 by 25, the wide view's size.
        load(url("/wide.png"), 100, 25);
        assertEquals(100, shownWidth());
        answers.clear();
        // A fresh view with no layout yet, so its url waits for the layout done inside load.
        view = new AutoImageView(RuntimeEnvironment.getApplication());
        view.listener = listener();
        view.setImageUrl(url("/art.png")); // parked until the first layout
        load(url("/art.png"), 48, 48);
        assertEquals(50, shownWidth());
    }

    @Test
    public void missingArtworkKeepsThePlaceholder() {
        // This album-art uri gives no image here, so the listener hears failure and the default
        // drawable stays.
        load("content://media/external/audio/albumart/7", 48, 48);
        assertEquals("failed", answers.get(0));
        assertEquals(R.drawable.ic_album_0, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void view2DrawsItsImageWhateverTheClipPaddingOrAnotherViewsSize() {
        AutoImageView2 first = view2(null, 40);
        first.setImageResource(R.drawable.ic_album_2);
        // The first view's centre must still be drawn after a smaller view used the same resource.
        view2(null, 20).setImageResource(R.drawable.ic_album_2); // rescales the cached image
        assertNotEquals(0, drawn(first, 40).getPixel(20, 20));

        Bitmap red = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.cropToPadding, "true").build();
        AutoImageView2 padded = view2(attrs, 60);
        padded.setPadding(10, 10, 10, 10);
        padded.setImageBitmap(padded.scaleBitmapToView(red));
        // With cropToPadding and 10 px padding, pixel (12, 12) lies just inside the content area,
        // so it is red only if the image fills the padding box.
        assertEquals(Color.RED, drawn(padded, 20).getPixel(12, 12));
    }

    @Test
    public void view2DropsALateImageOnceItsUrlIsCleared() throws InterruptedException {
        AutoImageView2 v = view2(null, 48);
        v.listener = new AutoImageView2Listener() {
            @Override
            public void onView2Loaded(AutoImageView2 view, Bitmap bitmap) {
                answers.add(bitmap);
            }

            @Override
            public void onView2Failed(AutoImageView2 view) {
                answers.add("failed");
            }
        };
        // Runs the work already posted, so the loop below notices only work posted by the load.
        shadowOf(Looper.getMainLooper()).idle();
        v.setImageUrl(url("/art.png"));
        v.setImageUrl(null);
        // Sleeps while the main looper has nothing queued, up to about 3 s, giving a late answer
        // time to arrive.
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one failure and no bitmap is accepted.
        assertEquals(Arrays.asList("failed"), answers);
    }

    private void serve(String path, int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One blank RGB image, encoded once and served to every request with its exact length.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private int shownWidth() {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static AutoImageView2 view2(AttributeSet attrs, int size) {
        AutoImageView2 v = new AutoImageView2(RuntimeEnvironment.getApplication(), attrs);
        layOut(v, size, size);
        return v;
    }

    private static void layOut(View v, int width, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
    }

    /** The view drawn with only its top left clip x clip px let through. */
    private static Bitmap drawn(View v, int clip) {
        Bitmap out = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Pixels outside the clip stay 0, which tells drawn pixels from undrawn ones.
        canvas.clipRect(0, 0, clip, clip);
        v.draw(canvas);
        return out;
    }

    /** Loads the url into the view laid out at width x height px and waits for the answer. */
    private void load(String url, int width, int height) {
        // Layout comes first so the view knows its size when the url is set.
        layOut(view, width, height);
        view.setImageUrl(url);
        // Each round runs main-looper work due within 10 ms, then sleeps 10 ms for the server
        // thread; there are at most 300 rounds.
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test when no answer came in time.
        assertTrue(!answers.isEmpty());
    }
}
