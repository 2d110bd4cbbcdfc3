// Stand-in for DrawableHotspotTouch of the CircularReveal library (io.codetail), which is not
// served here: moves the drawable's hotspot to where the view is touched.
package io.codetail.graphics.drawables;

import android.view.MotionEvent;
import android.view.View;

public class DrawableHotspotTouch implements View.OnTouchListener {

    private final LollipopDrawable drawable;

    public DrawableHotspotTouch(LollipopDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        drawable.setHotspot(event.getX(), event.getY());
        return false;
    }
}
