// Stand-in for LollipopDrawablesCompat of the CircularReveal library (io.codetail), which is not
// served here: loads the drawable resource with the platform's own loader.
package io.codetail.graphics.drawables;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class LollipopDrawablesCompat {

    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
