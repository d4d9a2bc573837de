/*
 * Loads fonts by file name from the app's "fonts/" asset folder and caches each loaded Typeface,
 * so repeated lookups reuse one instance. Holding the cache lock serialises loading across
 * threads.
 */
package com.normerex.compass.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
    private static final String TAG = "Info";

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String name) {
        // Null or empty names return null without touching the cache.
        if (name == null || name.length() == 0) {
            return null;
        }
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                Typeface t;
                try {
                    t = Typeface.createFromAsset(c.getAssets(), "fonts/" + name);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + name
                            + "' because " + e.getMessage());
                    // Failures are not cached, so the next call for that name tries the asset
                    // again.
                    return null;
                }
                cache.put(name, t);
            }
            return cache.get(name);
        }
    }
}
