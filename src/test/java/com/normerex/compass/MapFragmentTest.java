/*
 * Robolectric tests for the map page. setUp opens the Map tab, finds the MapFragment among the
 * activity's fragments and captures the GoogleMap from its child SupportMapFragment. AsyncTasks
 * are made to run inline, so address lookups finish inside each click. Helpers click a view and
 * idle the main looper, stub the fragment's private geocoder, and push a GPS fix at 48.8584,
 * 2.2945. The tests cover camera zoom, coordinate labels, the map-type cycle, the share and SMS
 * links, scale text per unit and the address fallbacks.
 */
package com.normerex.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.normerex.compass.utils.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private Application app;
    private MapFragment fragment;
    private GoogleMap map;
    private LocationManager locationManager;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Runnable::run executes each task on the calling thread, so a lookup completes before
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set here and restored in tearDown because the singleton outlives the test and
        // scaleTextSwitchesUnits changes it.
        AppManager.getInstance().isMetric = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btnMap).performClick();
        idle();
        // Found by type; if no MapFragment exists, fragment stays null and the next line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MapFragment)
                fragment = (MapFragment) f;
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Delivers the getMapAsync callback, which sets map.
        idle();
    }

    @After
    public void tearDown() {
        AppManager.getInstance().isMetric = true;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    private void address(String line) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setLocality("Paris");
        a.setCountryName("France");
        // Read by reflection from the field "geocoder", so the fragment must already exist. After
        // setFromLocation, every reverse lookup returns this single address.
        Geocoder geocoder = ReflectionHelpers.getField(fragment, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(a));
    }

    private void fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
    }

    @Test
    public void mapPageCentresOnFixAndSharesCentre() {
        address("5 Avenue Anatole France");
        fix();
        click(R.id.btnZoomOut);
        click(R.id.myLocationButton);

        // The zoom-out is undone, because my-location sets the zoom back to 16.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        // 48.8584 degrees is 48 deg 51.504 min (0.8584 x 60), and 0.504 x 60 = 30.24 s rounds to
        // 30.
        assertEquals("48°51'30\" N", text(R.id.latDmsTextView));
        assertEquals("2.294500°", text(R.id.lonDTextView));
        assertEquals("48°51.504'", text(R.id.latDmTextView));
        assertEquals("5 Avenue Anatole France, Paris, France", text(R.id.lblAddress));
        assertEquals("100 m", text(R.id.txtDistance));
        assertTrue(text(R.id.gmtTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));

        // Four clicks must pass through hybrid, satellite and terrain and end on normal.
        int[] types = new int[4];
        for (int i = 0; i < 4; i++) {
            click(R.id.mapModeButton);
            types[i] = map.getMapType();
        }
        assertArrayEquals(new int[]{GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL}, types);

        // Coordinates appear in the link with six decimals.
        String link = "http://www.google.com/maps/place/48.858400,2.294500";
        click(R.id.shareButton);
        // Sharing goes through a chooser, so the real intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.smsButton);
        assertEquals(link, shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
        // With checkActivities(true), a start that resolves to no activity throws, so the second
        // SMS click takes the missing-app path and shows the toast.
        shadowOf(app).checkActivities(true);
        click(R.id.smsButton);
        assertEquals("SMS application not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scaleTextSwitchesUnits() {
        fix();
        // Robolectric default screen: map view 320 px wide, scale = a fifth of it at 48.86 N
        String[] expected = {"806 m", "1.62 km", "2644 feet", "1.01 miles"};
        // Each zoom-out doubles the scale distance and each zoom-in halves it. After the two setup
        // zoom-outs, the steps give 806 m, then 1.62 km, then back to about 806 m shown as 2644
        // feet (806 x 3.28), then double again in miles.
        int[] buttons = {R.id.btnZoomOut, R.id.btnZoomOut, R.id.btnZoomIn, R.id.btnZoomOut};
        click(R.id.btnZoomOut);
        click(R.id.btnZoomOut);
        for (int i = 0; i < 4; i++) {
            // The unit flag is set before the click, since the scale text is redrawn after each
            // camera change.
            AppManager.getInstance().isMetric = i < 2;
            click(buttons[i]);
            assertEquals(expected[i], text(R.id.txtDistance));
        }
    }

    @Test
    public void addressLookupFallsBack() {
        fix();
        // The geocoder has no stubbed result yet, so the first fix gets the no-results text.
        assertEquals("Sorry no results found", text(R.id.lblAddress));
        // An "Unnamed Road" line makes the label fall back to locality and country; the zoom click
        // triggers a new lookup.
        address("Unnamed Road");
        click(R.id.btnZoomIn);
        assertEquals("Paris, France", text(R.id.lblAddress));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the lookup shows the offline text instead of querying.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.btnZoomIn);
        assertEquals("No Internet Connection", text(R.id.lblAddress));

        // The lookup starts on its thread only after the map screen is gone.
        List<Runnable> queued = new ArrayList<>();
        // Queues the task instead of running it, so it can be run after the activity is destroyed;
        // the test passes only if that late run throws nothing.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        click(R.id.btnZoomIn);
        controller.pause().stop().destroy();
        queued.get(0).run();
    }
}
