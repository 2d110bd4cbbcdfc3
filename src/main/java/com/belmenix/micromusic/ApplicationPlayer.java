package com.belmenix.micromusic;

import android.app.Application;
import android.content.Context;

/**
 * The application object. Keeps itself in a static field so code without a context of its own
 * can reach the application context.
 */
public class ApplicationPlayer extends Application {

    private static ApplicationPlayer instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ApplicationPlayer getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
