/*
 * Shows a settings entry whose subtitle holds the app name, version name and build code, read from
 * the installed package info each time the view is created; the four constructors only pass
 * through to Preference.
 */
package com.belmenix.micromusic.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmenix.micromusic.R;

public class AboutPreference extends Preference {
    @SuppressLint("NewApi")
    public AboutPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AboutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The layout built by the superclass must contain a TextView with id subtitle, or the
        // setText call below fails.
        View v = super.onCreateView(parent);
        try {
            // Flags 0 asks for no extra package data, since only versionName and versionCode are
            // read; with versionName 1.2 and versionCode 12 the subtitle reads the app name
            // followed by " v1.2 (build 12)".
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),0);
            ((TextView) v.findViewById(R.id.subtitle)).setText(getContext().getString(R.string.app_name) + " v" + pInfo.versionName + " (build " + pInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the subtitle keeps whatever the layout gave it and the
            // view is still returned.
            e.printStackTrace();
        }

        return v;
    }
}
