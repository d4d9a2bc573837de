/*
 * Lazily created shared instance that holds the units flag, the coordinate format index and the
 * latest location fix. The two settings are read from private preferences when the instance is
 * built and written by save(); currentLocation lives only in memory. Because construction uses
 * NVApplication.getContext(), the first getInstance call must come after the application's
 * onCreate.
 */
package com.normerex.compass.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.normerex.compass.NVApplication;

/**
 * App-wide settings and the last known location; the settings are loaded on first use.
 */
public class AppManager {
    private static final String PREFS = "settings";
    private static AppManager instance = null;

    public boolean isMetric;
    public int cordType;
    public Location currentLocation;

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    private AppManager() {
        SharedPreferences prefs = NVApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // On first run the defaults are metric units and format index 0.
        isMetric = prefs.getBoolean("isMetric", true);
        cordType = prefs.getInt("cordType", 0);
    }

    /**
     * Callers set the public fields and then call save; apply writes in the background.
     */
    public void save() {
        NVApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("isMetric", isMetric)
                .putInt("cordType", cordType)
                .apply();
    }

    /**
     * Scales by screen density; for example, 2.5 dp at density 3 gives 7.5 px.
     */
    public float pxFromDp(float dp) {
        return dp * NVApplication.getContext().getResources().getDisplayMetrics().density;
    }
}
