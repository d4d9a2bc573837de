/*
 * Robolectric test for the weather page against a local WeatherServer started on a free port with
 * a places file. It starts offline and gets a fix near Paris. It then turns the network on and
 * retries, first against a closed port and then against the local server. It checks the
 * no-internet panel, the metric weather fields and the barometer label, then the imperial values
 * after the units button. setUrl rewrites the weather_url preference, and waitFor polls because
 * requests run off the main thread.
 */
package com.normerex.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normerex.compass.utils.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {
    private Application app;
    private ConnectivityManager connectivity;
    private LocationManager lm;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port, which start returns.
        port = WeatherServer.start(0, "stubs/weatherserver/places.txt");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Resets singleton state that other tests may have changed.
        AppManager.getInstance().currentLocation = null;
        AppManager.getInstance().isMetric = true;
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's start begins fresh.
        WeatherServer.stop();
    }

    @Test
    public void firstFixOfflineThenTryAgainShowsWeatherOfNearestPlaceInBothUnits() throws Exception {
        // Offline before the activity exists, so the first fix leads to the no-internet panel.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnWeather).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.80);
        // The server's places file is expected to answer with Paris for this point.
        fix.setLongitude(2.20);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        View weather = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WeatherFragment) {
                weather = f.getView();
            }
        }
        View noInet = weather.findViewById(R.id.layNoInet);
        assertEquals(View.VISIBLE, noInet.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Nothing listens on port 1, so this retry fails and the panel is expected to stay
        // visible.
        setUrl("http://127.0.0.1:1/v1/public/yql");
        weather.findViewById(R.id.btnTryAgain).performClick();
        waitFor(() -> noInet.getVisibility() == View.VISIBLE);

        setUrl("http://127.0.0.1:" + port + "/v1/public/yql");
        weather.findViewById(R.id.btnTryAgain).performClick();
        TextView city = weather.findViewById(R.id.txtCity);
        // Polls until the city text is filled, which happens only after the server reply is
        // handled.
        waitFor(() -> city.getText().length() > 0);
        assertEquals("Paris", city.getText().toString());
        assertEquals(View.GONE, noInet.getVisibility());
        assertEquals(View.VISIBLE, weather.findViewById(R.id.scrollView).getVisibility());
        assertEquals("Partly Cloudy", text(weather, R.id.txtCondition));
        assertEquals("17°C H 19° L 11°", text(weather, R.id.txtTemp) + text(weather, R.id.txtTempType)
                + " " + text(weather, R.id.txtHigh) + " " + text(weather, R.id.txtLow));
        // 12.9 km/h is 8.0 mph x 1.609 = 12.87, rounded to one decimal.
        assertEquals("Wind: 12.9 km/h", text(weather, R.id.txtSpeed));
        assertEquals("Dir.: WSW 250°", text(weather, R.id.txtDir));
        assertEquals("Humidity: 68%", text(weather, R.id.txtHumidity));
        // 1015.2 mb x 29.921 / 1013.25 = 29.979 inHg, which matches the imperial pressure below.
        assertEquals("Pressure: 1015.2 mb", text(weather, R.id.txtPressure));
        assertTrue(text(weather, R.id.txtVisibility).endsWith("(15.93 km)"));
        assertTrue(text(weather, R.id.txtUpdatedDate).matches("Updated: \\w{3}, \\d+ \\w{3} \\d{4} \\d+:\\d\\d[ap]m Local Time"));
        for (int id : new int[]{R.id.txtSunRise, R.id.txtSunTop, R.id.txtSunSet, R.id.txtMoonRise, R.id.txtMoonTop, R.id.txtMoonSet}) {
            // Each sun and moon time shows a local line and a GMT line.
            assertTrue(text(weather, id).matches("LOC \\d\\d:\\d\\d\nGMT \\d\\d:\\d\\d"));
        }
        assertEquals("1015.2 mbar", ((TextView) activity.findViewById(R.id.txtBarPres)).getText().toString());

        activity.findViewById(R.id.btnImperial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 63, 67 and 52 F match 17, 19 and 11 C after rounding; for example, (67 - 32) x 5/9 =
        // 19.4.
        assertEquals("63°F H 67° L 52°", text(weather, R.id.txtTemp) + text(weather, R.id.txtTempType)
                + " " + text(weather, R.id.txtHigh) + " " + text(weather, R.id.txtLow));
        assertEquals("Wind: 8.0 mph", text(weather, R.id.txtSpeed));
        assertEquals("Pressure: 29.979 in", text(weather, R.id.txtPressure));
        assertEquals("29.979 in", ((TextView) activity.findViewById(R.id.txtBarPres)).getText().toString());
    }

    private void setUrl(String url) {
        // commit writes synchronously, so the new URL is stored before the retry click reads it.
        app.getSharedPreferences("settings", 0).edit().putString("weather_url", url).commit();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits at most 200 x 25 ms = 5 s, idling the main looper to run callbacks posted by
     * background work. The final assert fails the test on timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
