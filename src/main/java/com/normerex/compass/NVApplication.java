/*
 * Sets up the image loader at start and keeps the application context in a static field, so code
 * without its own context can use it; AppManager reads its preferences through this. Also defines
 * the local broadcast action names shared across the app.
 */
package com.normerex.compass;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NVApplication extends Application {
    public static final String LOCATION_UPDATED = "com.normerex.compass.LOCATION_UPDATED";
    public static final String SHOW_AD = "com.normerex.compass.SHOW_AD";
    public static final String SHOW_REWARDED_VIDEO = "com.normerex.compass.SHOW_REWARDED_VIDEO";

    /**
     * Null until this class's onCreate has run.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return context;
    }
}
