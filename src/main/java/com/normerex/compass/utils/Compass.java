package com.normerex.compass.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.normerex.compass.widgets.CompassView;

import java.util.Locale;

/**
 * Heading from the accelerometer and the magnetic field sensor, shown on an arrow, a text and a
 * horizontal compass strip.
 */
public class Compass implements SensorEventListener {
    // Share of the previous reading kept by the low-pass filter that steadies the dial.
    private static final float ALPHA = 0.9f;

    private final SensorManager sensorManager;
    /**
     * This is protected because CompassMagnetic reads it to move the bubble level.
     */
    protected final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * No heading is computed until both sensors have reported at least once.
     */
    private boolean hasGravity, hasGeomagnetic;
    protected float azimuth;

    protected ImageView arrowView;
    private TextView azimuthTextView;
    private boolean showSymbol;
    private CompassView horizontalCompass;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        // Resetting makes the first readings after a restart replace the old values instead of
        // being blended with them.
        hasGravity = hasGeomagnetic = false;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        // This unregisters both sensors at once.
        sensorManager.unregisterListener(this);
    }

    public void setArrowImageView(ImageView arrowView) {
        this.arrowView = arrowView;
    }

    /**
     * Shows the heading in whole degrees, e.g. "245°".
     */
    public void setAzimuthTextView(TextView textView) {
        setAzimuthTextView(textView, false);
    }

    /**
     * With showSymbol the compass point follows the degrees, e.g. "245° WSW".
     */
    public void setAzimuthTextView(TextView textView, boolean showSymbol) {
        this.azimuthTextView = textView;
        this.showSymbol = showSymbol;
    }

    public void setHorizontalCompass(CompassView horizontalCompass) {
        this.horizontalCompass = horizontalCompass;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            filter(event.values, gravity, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            filter(event.values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
        }
        float[] r = new float[9];
        // getRotationMatrix returns false when the readings give no usable orientation, such as in
        // free fall. The last heading and views then stay as they were.
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(r, orientation);
            // getOrientation gives -π..π; this maps it to [0, 360). For example, -30° becomes
            // 330°.
            azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
            updateViews();
        }
    }

    /**
     * The first reading is taken as it is; later ones are blended into the kept values.
     */
    private static void filter(float[] values, float[] kept, boolean blend) {
        for (int i = 0; i < 3; i++) {
            // With ALPHA 0.9, a kept value of 10 and a new reading of 0 give 9.
            kept[i] = blend ? ALPHA * kept[i] + (1 - ALPHA) * values[i] : values[i];
        }
    }

    /**
     * Called with each new azimuth; subclasses add their own views.
     */
    protected void updateViews() {
        if (arrowView != null) {
            // The dial turns opposite to the device, so its north mark keeps pointing north.
            arrowView.setRotation(-azimuth);
        }
        if (azimuthTextView != null) {
            // The % 360 matters because 359.6 rounds to 360, which is shown as 0°.
            int degrees = Math.round(azimuth) % 360;
            azimuthTextView.setText(showSymbol ? String.format(Locale.US, "%d° %s", degrees, UnitConverter.headingSymbol(degrees)) : String.format(Locale.US, "%d°", degrees));
        }
        if (horizontalCompass != null) {
            horizontalCompass.setDegrees(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
