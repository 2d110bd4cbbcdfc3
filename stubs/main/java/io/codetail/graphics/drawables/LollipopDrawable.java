// Stand-in for LollipopDrawable of the CircularReveal library (io.codetail), which is not served
// here: a drawable with a touch hotspot, as Utils uses below API 21 only.
package io.codetail.graphics.drawables;

import android.graphics.drawable.Drawable;

public abstract class LollipopDrawable extends Drawable {
}
