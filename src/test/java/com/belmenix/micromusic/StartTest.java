/*
 * Checks the start path. Launching ActivityPlayer finishes it at once after it asks for
 * ServicePlayer. Starting that service puts it in the foreground with notification id 12456421 and
 * adds a window holding a visible DragView with the id bubble.
 */
package com.belmenix.micromusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.belmenix.micromusic.views.DragView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.device.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsServiceWithNotificationAndBubble() {
        MediaStoreStandIn.install();
        Activity activity = Robolectric.buildActivity(ActivityPlayer.class).create().get();
        // The launcher finishes itself straight away.
        assertTrue(activity.isFinishing());

        // Only the intent the activity sent is used to build the service, so this checks the start
        // request itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServicePlayer.class.getName(), intent.getComponent().getClassName());

        ServicePlayer service = Robolectric.buildService(ServicePlayer.class, intent).create().startCommand(0, 1).get();
        assertEquals(12456421, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        boolean bubbleShown = false;
        // The bubble may sit in any of the added windows, so each one is searched.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            View bubble = view.findViewById(R.id.bubble);
            bubbleShown |= bubble instanceof DragView && bubble.getVisibility() == View.VISIBLE;
        }
        assertTrue(bubbleShown);
    }
}
