package com.belmenix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.belmenix.micromusic.R;
import com.elvatro.AutoImageViewListener;
import com.handlerexploit.prime.utils.ImageManager.Source;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import stubs.device.MediaStoreStandIn;

/** Artwork urls loading into a row's image, through the image manager. */
@RunWith(RobolectricTestRunner.class)
public class AutoImageViewTest {
    private HttpServer server;
    private AutoImageView view;
    private final ArrayList<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        MediaStoreStandIn.install();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();

        view = new AutoImageView(RuntimeEnvironment.getApplication());
        view.setDefaultResId(R.drawable.ic_album_0);
        view.listener = new AutoImageViewListener() {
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
        load("http://127.0.0.1:" + server.getAddress().getPort() + "/art.png");
        assertEquals(Source.NETWORK, answers.get(0));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(50, shown.getWidth());
    }

    @Test
    public void missingArtworkKeepsThePlaceholder() {
        load("content://media/external/audio/albumart/7");
        assertEquals("failed", answers.get(0));
        assertEquals(R.drawable.ic_album_0, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** Loads the url into the view laid out at 48 x 48 px and waits for the answer. */
    private void load(String url) {
        view.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 48, 48);
        view.setImageUrl(url);
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(!answers.isEmpty());
    }
}
