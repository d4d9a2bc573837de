/*
 * Starts a local weather server, points the weather preference at it, builds the main activity
 * with location permission and GPS enabled, then visits the compass, map and weather pages in
 * turn. On each page it sends one fix, lets the main looper run for about three seconds and walks
 * the page's view tree, recording every visible non-empty text by view id. The fix position can be
 * overridden with the lat and lon system properties.
 */
package com.normerex.compass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normerex.compass.weather.YahooWeatherHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.io.IOException;

import weatherserver.WeatherServer;

/**
 * The start command (README): the launcher activity under Robolectric, with the weather
 * replacement running and a GPS fix; shows each page in turn and writes its texts to target/start-screen.txt.
 * Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The port the server returns is put into the address written to the preferences.
        int port = WeatherServer.start(0, "stubs/weatherserver/places.txt");
        Application app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so the first weather request already goes to the
        // local server; the path mirrors the default service address.
        app.getSharedPreferences("settings", 0).edit()
                .putString(YahooWeatherHelper.WEATHER_URL_KEY, "http://127.0.0.1:" + port + "/v1/public/yql").apply();
        // Location permission and an enabled GPS provider let the activity receive the fixes
        // simulated below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "40.7580")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "-73.9855")));
        fix.setAltitude(15);
        fix.setAccuracy(5);
        StringBuilder out = new StringBuilder();
        int[] buttons = {R.id.btnCompass, R.id.btnMap, R.id.btnWeather};
        for (int page = 0; page < buttons.length; page++) {
            activity.findViewById(buttons[page]).performClick();
            // The fix is restamped with the current time before each page's send.
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            // About three seconds of idling with sleeps in between, so a background weather fetch
            // can finish and its posted result runs on the main looper.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // Expects the fragment manager to list fragments in the same order as the buttons are
            // clicked.
            Fragment fragment = activity.getSupportFragmentManager().getFragments().get(page);
            out.append("== ").append(fragment.getClass().getSimpleName()).append('\n');
            dump(fragment.getView(), out);
        }
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileWriter writer = new FileWriter("target/start-screen.txt")) {
            writer.write(out.toString());
        }
        System.out.print(out);
        WeatherServer.stop();
    }

    private static void dump(View view, StringBuilder out) throws IOException {
        // A hidden view ends the walk for its whole subtree, so texts inside hidden containers are
        // never recorded.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id are still recorded, with an empty name before the colon.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            out.append(id).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
