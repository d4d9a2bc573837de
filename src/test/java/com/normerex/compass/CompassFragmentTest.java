/*
 * Robolectric tests of the main compass page: sensor events turning the dial and locking a
 * heading, the sun icon position, location texts in metric and imperial units, pressure units, and
 * switching the coordinate format in Settings. setUp resets the shared AppManager fields to no
 * location, metric units and coordinate type 0, so each test starts from the same values. It
 * registers accelerometer, magnetic and pressure sensors, enables GPS and builds MainActivity.
 * Tests then feed sensor events and fixes directly through the shadows.
 */
package com.normerex.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.SunMoonCalculator;
import com.normerex.compass.widgets.ArcView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CompassFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SensorManager sensorManager;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppManager.getInstance().currentLocation = null;
        AppManager.getInstance().isMetric = true;
        AppManager.getInstance().cordType = 0;
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetic);
        shadowOf(sensorManager).addSensor(pressure);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Builds one event for the sensor with the given accuracy and values; 3 is
     * SENSOR_STATUS_ACCURACY_HIGH and 0 is SENSOR_STATUS_UNRELIABLE.
     */
    private void send(Sensor sensor, int accuracy, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setAccuracy(accuracy).setValues(values).build());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sensorsTurnTheDialAndLockTheHeading() {
        // Gravity straight along z means the device lies flat. A field of (20, 0, -40) puts north
        // along +x, so the top of the device faces west and reads 270. The field strength is √(20²
        // + 40²) ≈ 44.7, shown as 45 μT.
        send(accelerometer, 3, 0, 0, 9.81f);
        send(magnetic, 3, 20, 0, -40);
        assertEquals("270° W", text(R.id.txtHeading));
        // The dial turns by minus the heading, so its north points at magnetic north.
        assertEquals(-270f, activity.findViewById(R.id.imgCompass).getRotation(), 0.01f);
        assertEquals("45 \u03BCT", text(R.id.txtMagneticField));

        // Locking records the current 270 as the start heading and shows the arc.
        activity.findViewById(R.id.btnHeading).performClick();
        ArcView arcView = activity.findViewById(R.id.arcView);
        assertEquals(View.VISIBLE, arcView.getVisibility());
        assertEquals("270°", text(R.id.txtStartHeading));
        // The field now lies along +y, which reads as 0° N; the event is sent 200 times before the
        // heading is checked.
        for (int i = 0; i < 200; i++) {
            send(magnetic, 3, 0, 20, -40);
        }
        assertEquals("0° N", text(R.id.txtHeading));
        assertEquals(-90f, arcView.getEndAngle(), 0.1f);
        activity.findViewById(R.id.btnHeading).performClick();
        // A second click releases the lock and hides the partial-heading dot.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dotPartHeading).getVisibility());

        activity.findViewById(R.id.btnSunMoon).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icSun).getVisibility());

        // An unreliable magnetic reading opens the calibration panel, and its close button removes
        // it from the layout.
        send(magnetic, 0, 0, 20, -40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layCalibration).getVisibility());
        activity.findViewById(R.id.btnCloseCalibration).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layCalibration).getVisibility());
    }

    @Test
    public void sunIconSitsAtTheSunsMagneticBearing() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.758);
        location.setLongitude(-73.9855);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        send(accelerometer, 3, 0, 0, 9.81f);
        // North along +y gives heading 0, so the dial is not rotated and screen-up is magnetic
        // north.
        send(magnetic, 3, 0, 20, -40);
        assertEquals("0° N", text(R.id.txtHeading));

        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Uses the current UTC date and time; longitude and latitude are passed in radians,
        // longitude first.
        SunMoonCalculator smc = new SunMoonCalculator(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), Math.toRadians(-73.9855), Math.toRadians(40.758));
        smc.calcSunAndMoon();
        View dial = activity.findViewById(R.id.imgCompass);
        View sun = activity.findViewById(R.id.icSun);
        // atan2 of the horizontal offset and the upward offset between the two centres gives a
        // clockwise angle from screen-up.
        double angle = Math.toDegrees(Math.atan2(sun.getX() + sun.getWidth() / 2f - dial.getX() - dial.getWidth() / 2f,
                dial.getY() + dial.getHeight() / 2f - sun.getY() - sun.getHeight() / 2f));
        // New York's declination is about 12.5° west: the sun shows that far clockwise of its true bearing.
        assertEquals(0, Math.IEEEremainder(angle - Math.toDegrees(smc.sun.azimuth) - 12.5, 360), 0.5);
    }

    @Test
    public void locationUnitsPressureAndSettings() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 40.446111° rounds to 145606 seconds of arc, giving 40°26'46" N; -79.982222° rounds to
        // 287936 seconds, giving 79°58'56" W.
        location.setLatitude(40.446111);
        location.setLongitude(-79.982222);
        location.setAccuracy(8);
        location.setAltitude(3500);
        location.setSpeed(10);
        location.setBearing(12);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40°26'46\" N", text(R.id.txtLat));
        assertEquals("79°58'56\" W", text(R.id.txtLng));
        assertEquals(" 12.0°", text(R.id.txtCourse));
        assertEquals("3500 M", text(R.id.txtAlt));
        // 10 m/s × 3.6 is 36.0 km/h.
        assertEquals("36.0 KM/H", text(R.id.txtSpeed));
        assertEquals("LOW", text(R.id.txtDensity));
        LinearLayout dots = activity.findViewById(R.id.layGPSDots);
        // Accuracy 8 is within 50, 20 and 10 but not 5, so three dots are lit: children 0 to 2
        // selected, child 3 not.
        assertTrue(dots.getChildAt(2).isSelected() && !dots.getChildAt(3).isSelected());

        send(pressure, 3, 1013.25f);
        // Metric pressure is shown in mbar with three decimals.
        assertEquals("1013.250 mbar", text(R.id.txtBarPres));
        activity.findViewById(R.id.btnImperial).performClick();
        // 3500 / 0.3048 ≈ 11482.9, shown as 11482: the fraction is dropped, not rounded.
        assertEquals("11482 FT", text(R.id.txtAlt));
        // 10 m/s × 3600 / 1609.344 ≈ 22.37, shown as 22.4 MPH.
        assertEquals("22.4 MPH", text(R.id.txtSpeed));
        // Pressure is sent again after the unit switch, and the text is checked after that new
        // event.
        send(pressure, 3, 1013.25f);
        // 1013.25 mbar × 0.02953 ≈ 29.921 in.
        assertEquals("29.921 in", text(R.id.txtBarPres));

        activity.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings screen is built from the intent the settings button started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        RadioGroup group = settings.findViewById(R.id.rgCordType);
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        // The second radio button selects coordinate type 1.
        group.getChildAt(1).performClick();
        settings.findViewById(R.id.btnClose).performClick();
        assertTrue(settings.isFinishing());
        // Pausing and resuming redraws the page, which now shows latitude as decimal degrees.
        controller.pause().resume();
        assertEquals("40.446111°", text(R.id.txtLat));
    }
}
