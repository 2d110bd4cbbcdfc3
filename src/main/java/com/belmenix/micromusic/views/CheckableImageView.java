/*
 * An ImageView that keeps a checked flag and mirrors it into the view's selected state, so
 * state-list drawables keyed on selection reflect whether it is checked.
 */
package com.belmenix.micromusic.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CheckableImageView extends ImageView {
    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Starts false and only setChecked changes it, so a direct setSelected call elsewhere leaves
     * it out of step with the selected state.
     */
    private boolean checked = false;

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
    }
}
