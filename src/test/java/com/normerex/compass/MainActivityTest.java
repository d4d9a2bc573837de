/*
 * Robolectric tests for MainActivity that cover bottom-button page switching, a GPS fix feeding
 * the shared AppManager location and the latitude label, and the timing of the support dialog
 * stored in the "SupportUs" preferences. setUp resets the AppManager singleton fields and points
 * the weather URL at a closed loopback port, so weather requests fail instead of reaching a real
 * service.
 */
package com.normerex.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.UnitConverter;
import com.normerex.compass.weather.YahooWeatherHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds, used to back-date lastShowDate.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // AppManager is a singleton that outlives each test, so these fields are reset to keep
        // values from leaking between tests.
        AppManager.getInstance().cordType = 0;
        AppManager.getInstance().currentLocation = null;
        // Port 1 on loopback has nothing listening, so any weather request fails quickly.
        app.getSharedPreferences("settings", 0).edit()
                .putString(YahooWeatherHelper.WEATHER_URL_KEY, "http://127.0.0.1:1/").apply();
    }

    @Test
    public void startsOnCompassReachesPagesAndFeedsLocation() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabled before the activity is built, so the GPS provider is on when the activity
        // starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.btnCompass).isSelected());
        activity.findViewById(R.id.btnMap).performClick();
        // btnMap selects page 1 and btnWeather selects page 2.
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.btnWeather).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.btnCompass).performClick();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.446);
        fix.setLongitude(-79.982);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to registered listeners; idle runs any work they posted
        // before the asserts.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.446, AppManager.getInstance().currentLocation.getLatitude(), 1e-9);
        TextView txtLat = activity.findViewById(R.id.txtLat);
        // Compared against the converter itself, so this checks the wiring and not the DMS
        // formatting.
        assertEquals(UnitConverter.convertLatitudeToDMS(40.446), txtLat.getText().toString());
    }

    @Test
    public void helpUsDialogShowsAfterItsDelay() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A first launch with no stored lastShowDate must show no dialog; getLatestDialog can be
        // null here.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        SharedPreferences prefs = app.getSharedPreferences("SupportUs", 0);
        // Back-dated 4 days, which is enough for the dialog to appear; "No thanks" then stores 4
        // in showAfterDays.
        prefs.edit().putLong("lastShowDate", System.currentTimeMillis() - 4 * DAY).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnNoThanks).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(4, prefs.getInt("showAfterDays", 0));

        // 5 days back with showAfterDays at 4 shows the dialog again, and "Watch video" must show
        // the rewarded ad once after idling.
        prefs.edit().putLong("lastShowDate", System.currentTimeMillis() - 5 * DAY).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWatchVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.rewardedVideoAd.shows);
    }
}
