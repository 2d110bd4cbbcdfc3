/*
 * Caches each row's child views in its tag so that getView avoids repeated findViewById lookups;
 * header rows leave artwork and addButton null.
 */
package com.elvatro;

import android.widget.ImageView;
import android.widget.TextView;

import com.belmenix.common.AutoImageView;

class ViewHolder2 {
    public TextView title;
    public TextView subtitle;
    public AutoImageView artwork;
    public ImageView addButton;
}
