package com.normerex.compass.utils;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normerex.compass.widgets.ArcView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The compass screen's compass: a dial, a heading lock drawn as an arc, sun and moon icons on the
 * dial and a bubble level.
 */
public class CompassMagnetic extends Compass {
    private ArcView arcView;
    private View dotPartHeading;
    private TextView txtStartHeading;
    private View sunView, moonView;
    private ImageView leveler;
    private int levelerWidth;
    private float levelerX, levelerY;

    private boolean headingLocked;
    private float startHeading;
    private boolean hasSunMoon;
    private double sunAzimuth, moonAzimuth, declination;

    public CompassMagnetic(Context context) {
        super(context);
    }

    /**
     * The compass screen shows the compass point after the degrees.
     */
    @Override
    public void setAzimuthTextView(TextView textView) {
        // Because of this override, the one-argument call also adds the compass point here.
        setAzimuthTextView(textView, true);
    }

    public void setArcView(ArcView arcView) {
        this.arcView = arcView;
    }

    public void setStartAngleViews(View dotPartHeading, TextView txtStartHeading) {
        this.dotPartHeading = dotPartHeading;
        this.txtStartHeading = txtStartHeading;
    }

    public void setSunView(View sunView) {
        this.sunView = sunView;
    }

    public void setMoonView(View moonView) {
        this.moonView = moonView;
    }

    /**
     * Sun and moon azimuths, in degrees from true north, for the present time at the location, and
     * the magnetic declination at the fix; the next heading places the icons.
     */
    public void setLocation(Location location) {
        // Calendar is read in UTC because SunMoonCalculator expects a UTC instant.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months run 0 to 11, while the calculator wants 1 to 12.
        SunMoonCalculator smc = new SunMoonCalculator(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), Math.toRadians(location.getLongitude()), Math.toRadians(location.getLatitude()));
        smc.calcSunAndMoon();
        sunAzimuth = Math.toDegrees(smc.sun.azimuth);
        moonAzimuth = Math.toDegrees(smc.moon.azimuth);
        // Declination is the angle from true to magnetic north at the fix, east positive, for the
        // fix's time.
        declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), location.getTime()).getDeclination();
        hasSunMoon = true;
    }

    /**
     * The bubble rests at (sx, sy) and moves by the tilt, at most to the rim of a level this wide.
     */
    public void setLeveler(ImageView leveler, int width, float sx, float sy) {
        this.leveler = leveler;
        this.levelerWidth = width;
        this.levelerX = sx;
        this.levelerY = sy;
    }

    /**
     * setArcView and setStartAngleViews must be called before this.
     */
    public void startHeading() {
        headingLocked = true;
        startHeading = azimuth;
        arcView.setStartAngle(startHeading);
        txtStartHeading.setText(String.format(Locale.US, "%d°", Math.round(startHeading) % 360));
        arcView.setVisibility(View.VISIBLE);
        dotPartHeading.setVisibility(View.VISIBLE);
        txtStartHeading.setVisibility(View.VISIBLE);
        updateViews();
    }

    public void stopHeading() {
        headingLocked = false;
        arcView.setVisibility(View.INVISIBLE);
        dotPartHeading.setVisibility(View.INVISIBLE);
        txtStartHeading.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        // arrowView must be set; its size and centre define the dial.
        float radius = arrowView.getWidth() / 2f;
        if (headingLocked) {
            arcView.setEndAngle(azimuth);
            float arcRadius = arcView.getWidth() / 2f - AppManager.getInstance().pxFromDp(2.5f);
            // Angles are relative to the current heading. For example, a start of 30° with a
            // heading of 10° is drawn 20° clockwise from the top.
            placeOnDial(dotPartHeading, startHeading - azimuth, arcRadius);
            placeOnDial(txtStartHeading, startHeading - azimuth, arcRadius - AppManager.getInstance().pxFromDp(20));
        }
        if (hasSunMoon) {
            // Subtracting the declination turns the true azimuth into a magnetic one to match the
            // heading. For example, the sun at 180° true with a declination of 5° and a heading of
            // 170° is drawn 5° right of the top.
            placeOnDial(sunView, sunAzimuth - declination - azimuth, radius * 0.8f);
            placeOnDial(moonView, moonAzimuth - declination - azimuth, radius * 0.8f);
        }
        if (leveler != null) {
            // As in a spirit level, the bubble drifts to the raised side.
            float max = (levelerWidth - leveler.getWidth()) / 2f;
            // The tilt is scaled by one g, so 4.9 m/s² along x moves the bubble half of max.
            float dx = gravity[0] / SensorManager.GRAVITY_EARTH * max;
            float dy = -gravity[1] / SensorManager.GRAVITY_EARTH * max;
            float length = (float) Math.hypot(dx, dy);
            // The offset is shrunk onto the circle of radius max, keeping its direction, so the
            // bubble never leaves the rim.
            float scale = length > max ? max / length : 1;
            leveler.setX(levelerX + dx * scale);
            leveler.setY(levelerY + dy * scale);
        }
    }

    /**
     * Centres the view on the dial's circle of this radius, at the angle clockwise from the top of
     * the screen.
     */
    private void placeOnDial(View view, double angle, float radius) {
        double a = Math.toRadians(angle);
        float cx = arrowView.getX() + arrowView.getWidth() / 2f;
        float cy = arrowView.getY() + arrowView.getHeight() / 2f;
        // The angle is clockwise from the top: sin gives x, and -cos gives y because screen y
        // grows downward.
        view.setX(cx + radius * (float) Math.sin(a) - view.getWidth() / 2f);
        view.setY(cy - radius * (float) Math.cos(a) - view.getHeight() / 2f);
    }
}
