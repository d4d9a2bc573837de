/*
 * Shows a compass screen that combines the device's magnetic-field and pressure sensors, the
 * shared current location from AppManager, and pressure from YahooWeatherHelper when no pressure
 * sensor exists. The view is built in onViewCreated, which wires the widgets into a
 * CompassMagnetic instance and registers the location receiver, the sensor listeners and, when
 * needed, the weather listener, all removed again in onDestroyView. Location broadcasts and unit
 * changes both go through update, which writes coordinates, course, accuracy, altitude, speed and
 * density in the selected units. Magnetic-field accuracy drives a calibration panel that stays
 * hidden for 30 seconds after it is closed.
 */
package com.normerex.compass;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.CompassMagnetic;
import com.normerex.compass.utils.CustomTypefaceSpan;
import com.normerex.compass.utils.Typefaces;
import com.normerex.compass.utils.UnitConverter;
import com.normerex.compass.weather.WeatherCallBack;
import com.normerex.compass.weather.WeatherInfo;
import com.normerex.compass.weather.YahooWeatherHelper;
import com.normerex.compass.widgets.ArcView;

import java.util.Locale;

public class CompassFragment extends Fragment implements SensorEventListener {

    /**
     * Milliseconds the calibration panel stays suppressed after closeCalibrationView hides it.
     */
    private static final int CALIBRATION_CHECK_DELAY = 30000;

    /**
     * Created in onViewCreated, so the lifecycle methods and click handlers that use it assume the
     * view exists.
     */
    private CompassMagnetic compass;

    private SensorManager mSensorManager;

    private ImageView imgAlt;
    private ImageView imgSpeed;
    private ImageView imgCompass;
    private ImageView btnHeading;
    private ImageView imgLevelerBG;
    private ImageView imgLeveler;
    private ImageView btnImperial, btnMetric;

    private TextView txtHeading;
    private TextView txtLat;
    private TextView txtLng;
    private TextView txtCourse;
    private TextView txtMagneticField;
    private TextView txtAccuracy;
    private TextView txtAlt;
    private TextView txtSpeed;
    private TextView txtBarPres;
    private TextView txtDensity;
    private TextView txtStartHeading;

    private ArcView arcView;
    private View layCalibration;
    private View dotPartHeading;
    private Group laySunMoon;
    private LinearLayout layGPSDots;

    /**
     * Zero means the panel was never closed, so the first low-accuracy reading shows it at once.
     */
    private long calibrationDialogCloseTime = 0;
    // Blocks location-driven text updates while a refresh is in progress
    private boolean setDataDeny = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compass, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViews(view);
        initListeners(view);

        // The widgets must be handed over here, after findViews, since CompassMagnetic receives
        // them only through these setters.
        compass = new CompassMagnetic(getActivity());
        compass.setArrowImageView(imgCompass);
        compass.setAzimuthTextView(txtHeading);
        compass.setArcView(arcView);
        compass.setStartAngleViews(dotPartHeading, txtStartHeading);
        compass.setSunView(view.findViewById(R.id.icSun));
        compass.setMoonView(view.findViewById(R.id.icMoon));
        // Runs once after the first layout, when sizes and positions are known; the listener
        // removes itself before doing any work.
        imgAlt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16; older releases need the
                // deprecated spelling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgAlt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imgAlt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Lifts each icon by its own height, so an icon laid out at y 300 with height 40
                // ends at y 260.
                imgAlt.setY(imgAlt.getY() - imgAlt.getHeight());
                imgSpeed.setY(imgSpeed.getY() - imgSpeed.getHeight());
                int width = imgLevelerBG.getWidth();
                float sx = imgLeveler.getLeft();
                float sy = imgLeveler.getTop();
                // The leveler gets its background's width and its own laid-out start position,
                // which are zero before layout.
                compass.setLeveler(imgLeveler, width, sx, sy);
            }
        });

        // Registered before the first update call so later broadcasts are not missed; update then
        // shows whatever location is already stored.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedReceiver, new IntentFilter(NVApplication.LOCATION_UPDATED));
        update(AppManager.getInstance().currentLocation);

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            Sensor pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            // Without a barometer, weather data becomes the only source for the pressure text.
            if (pressureSensor != null) {
                mSensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                YahooWeatherHelper.getInstance().addWeatherListener(listener);
            }
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (sensor != null) {
                // Both sensors report to this same listener, so onSensorChanged tells them apart
                // by sensor type.
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatedReceiver);
        if (mSensorManager != null) {
            // This single call detaches the listener from every sensor it was registered with.
            mSensorManager.unregisterListener(this);
        }
        // Called whether or not the weather listener was added, since onViewCreated only adds it
        // when there is no pressure sensor.
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws units and location on every return to the screen, so a unit or coordinate
        // setting changed elsewhere shows up.
        setImperialMetric();

        compass.start();

        // Clears any refresh block left pending when the fragment was paused, so location text
        // resumes updating.
        setDataDeny = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with compass.start in onResume, so the compass runs only while the fragment is
        // resumed.
        compass.stop();
    }

    private void findViews(@NonNull View view) {
        layGPSDots = view.findViewById(R.id.layGPSDots);
        imgLevelerBG = view.findViewById(R.id.imgLevelerBG);
        imgLeveler = view.findViewById(R.id.imgLeveler);
        arcView = view.findViewById(R.id.arcView);
        btnImperial = view.findViewById(R.id.btnImperial);
        btnMetric = view.findViewById(R.id.btnMetric);
        txtHeading = view.findViewById(R.id.txtHeading);
        imgAlt = view.findViewById(R.id.imgAlt);
        imgSpeed = view.findViewById(R.id.imgSpeed);
        imgCompass = view.findViewById(R.id.imgCompass);
        btnHeading = view.findViewById(R.id.btnHeading);
        txtLat = view.findViewById(R.id.txtLat);
        txtLng = view.findViewById(R.id.txtLng);
        txtCourse = view.findViewById(R.id.txtCourse);
        txtAccuracy = view.findViewById(R.id.txtAccuracy);
        txtMagneticField = view.findViewById(R.id.txtMagneticField);
        txtAlt = view.findViewById(R.id.txtAlt);
        txtSpeed = view.findViewById(R.id.txtSpeed);
        txtBarPres = view.findViewById(R.id.txtBarPres);
        txtDensity = view.findViewById(R.id.txtDensity);
        laySunMoon = view.findViewById(R.id.laySunMoon);
        layCalibration = view.findViewById(R.id.layCalibration);
        dotPartHeading = view.findViewById(R.id.dotPartHeading);
        txtStartHeading = view.findViewById(R.id.txtStartHeading);
    }

    private void initListeners(@NonNull View view) {
        view.findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(getContext(), SettingsActivity.class)));

        view.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the flag is set a second tap does nothing, so one request is made per 1300
                // ms window.
                if (setDataDeny) {
                    return;
                }
                YahooWeatherHelper.getInstance().updateWeather(AppManager.getInstance().currentLocation);
                setDataDeny = true;
                // Clearing the fields while update ignores locations keeps them blank until the
                // flag drops and the next location broadcast arrives; magnetic field and pressure
                // are left as they are.
                txtLat.setText("");
                txtLng.setText("");
                txtCourse.setText("");
                txtAccuracy.setText("");
                txtAlt.setText("");
                txtSpeed.setText("");
                txtDensity.setText("");
                new Handler().postDelayed(() -> {
                    setDataDeny = false;
                }, 1300);
            }
        });

        view.findViewById(R.id.btnCloseCalibration).setOnClickListener(v -> closeCalibrationView());

        view.findViewById(R.id.btnHeading).setOnClickListener(v -> {
            // The button's selected state is the only record of whether heading mode is on, and it
            // chooses which compass call follows.
            btnHeading.setSelected(!btnHeading.isSelected());
            if (btnHeading.isSelected()) {
                compass.startHeading();
            } else {
                compass.stopHeading();
            }
        });

        btnImperial.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = false;
            // The choice is saved before redrawing so other readers of AppManager see the same
            // unit.
            AppManager.getInstance().save();
            setImperialMetric();
            // Sends the NVApplication.SHOW_AD action through the local broadcast manager after
            // either unit button is tapped.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
        btnMetric.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = true;
            AppManager.getInstance().save();
            setImperialMetric();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnSunMoon).setOnClickListener(v -> {
            // Toggles the button and shows the sun and moon group only while it is selected.
            v.setSelected(!v.isSelected());
            laySunMoon.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
        });
    }

    private void setImperialMetric() {
        // Exactly one of the two unit buttons is selected, following the stored flag.
        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);
        update(AppManager.getInstance().currentLocation);
        // Requests new weather so the pressure text is rebuilt in the new unit through the weather
        // listener.
        YahooWeatherHelper.getInstance().updateWeather(null);
    }

    @SuppressLint("DefaultLocale")
    private void update(@Nullable Location location) {
        // A null location or a refresh in progress leaves every field as it was.
        if (location == null || setDataDeny) {
            return;
        }

        compass.setLocation(location);

        // cordType 0 gives degrees-minutes-seconds, 1 gives plain decimal degrees such as
        // 12.500000°, and any other value gives degrees with decimal minutes.
        if (AppManager.getInstance().cordType == 0) {
            txtLat.setText(UnitConverter.convertLatitudeToDMS(location.getLatitude()));
            txtLng.setText(UnitConverter.convertLongitudeToDMS(location.getLongitude()));
        } else if (AppManager.getInstance().cordType == 1) {
            txtLat.setText(String.format(Locale.US, "%f°", location.getLatitude()));
            txtLng.setText(String.format(Locale.US, "%f°", location.getLongitude()));
        } else {
            txtLat.setText(UnitConverter.convertCoordinateToDMM(location.getLatitude()));
            txtLng.setText(UnitConverter.convertCoordinateToDMM(location.getLongitude()));
        }

        txtCourse.setText(String.format(Locale.US, " %.1f°", location.getBearing()));

        double accuracy = location.getAccuracy();
        double alt = location.getAltitude();
        double speed = location.getSpeed();

        // UnitConverter maps the accuracy radius to a level that lights the GPS dots.
        setAccuracyLevel(UnitConverter.accuracyLevel(accuracy));

        if (AppManager.getInstance().isMetric) {
            txtAccuracy.setText(getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", accuracy), "METER"));

            // An altitude of exactly zero is taken as no reading, so the previous altitude text
            // stays.
            if (alt != 0) {
                // The cast truncates, so 123.9 m is shown as 123 M.
                txtAlt.setText(getSpannableString(String.valueOf((int) alt), "M"));
            }

            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(speed)), "KM/H"));
        } else {
            txtAccuracy.setText(getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", UnitConverter.meterToFeet(accuracy)), "FEET"));

            if (alt != 0) {
                txtAlt.setText(getSpannableString(String.valueOf((int) UnitConverter.meterToFeet(alt)), "FT"));
            }

            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(speed)), "MPH"));
        }

        // The thresholds apply to the raw altitude in meters even in imperial mode, so 4000 m
        // gives LOW, and a zero altitude gives IN NORM.
        String density;
        if (alt >= 5500) {
            density = "VERY LOW";
        } else if (alt >= 3300) {
            density = "LOW";
        } else {
            density = "IN NORM";
        }
        txtDensity.setText(density);
    }

    @NonNull
    private SpannableString getFirstBoldSpannableString(String text, String unit) {
        // Both the typeface lookup and getString need an attached activity; a detached fragment
        // gets empty text.
        if (getActivity() == null) {
            return new SpannableString("");
        }
        // An empty unit adds no trailing space.
        if (unit.length() > 0) {
            unit = " " + unit;
        }
        SpannableString string = new SpannableString(text + unit);
        CustomTypefaceSpan boldSpan = new CustomTypefaceSpan("", Typefaces.get(getActivity(), getString(R.string.font_arial_bold)));
        // Only the number is set in the bold face, so "+/- 3.5" with METER gives "+/- 3.5 METER"
        // with the first seven characters bold.
        string.setSpan(boldSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    @NonNull
    private SpannableString getSpannableString(String text, String unit) {
        if (getActivity() == null) {
            return new SpannableString("");
        }
        if (unit.length() > 0) {
            unit = " " + unit;
        }
        SpannableString string = new SpannableString(text + unit);
        CustomTypefaceSpan regularSpan = new CustomTypefaceSpan("", Typefaces.get(getActivity(), getString(R.string.font_arial)));
        // The number keeps the regular face while the unit, including its leading space, is shrunk
        // and greyed.
        string.setSpan(regularSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // For "12" and KM/H the text is "12 KM/H" and the size and colour spans cover characters 2
        // to 7.
        string.setSpan(new RelativeSizeSpan(0.51f), text.length(), text.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(Color.parseColor("#6c7e8a")), text.length(), text.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    public void setAccuracyLevel(int level) {
        // Dots are selected from the start: level 3 over five dots selects the first three and
        // clears the last two.
        for (int i = 0; i < layGPSDots.getChildCount(); i++) {
            layGPSDots.getChildAt(i).setSelected(level > i);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // TYPE_PRESSURE reports hectopascals, the same magnitude as millibars, so the value is
            // shown as is in metric mode.
            float mbar = event.values[0];
            String presStr;
            String unitStr;
            if (AppManager.getInstance().isMetric) {
                presStr = String.format(Locale.US, "%.3f", mbar);
                unitStr = " mbar";
            } else {
                presStr = String.format(Locale.US, "%.3f", UnitConverter.millibarsToPoundsPerInch(mbar));
                unitStr = " in";
            }
            SpannableString spannableString = new SpannableString(presStr + unitStr);
            // Shrinks only the unit suffix, leaving the three-decimal number at full size.
            spannableString.setSpan(new RelativeSizeSpan(0.764f), presStr.length(), presStr.length() + unitStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtBarPres.setText(spannableString);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Field strength is the length of the three-axis vector in microtesla, so readings of
            // 30, 40 and 0 give 50 μT.
            double microTesla = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
            txtMagneticField.setText(getFirstBoldSpannableString(String.format(Locale.US, "%.0f", microTesla), "\u03BCT"));

            // Forwards poor accuracy on every reading, so the panel can reappear once the
            // 30-second suppression ends even when no separate accuracy change is reported.
            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                onAccuracyChanged(event.sensor, event.accuracy);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy of the pressure sensor is ignored.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Unreliable or low accuracy shows the panel, unless it was closed by the user or by
            // recovery within the last 30 s.
            if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                if (System.currentTimeMillis() - calibrationDialogCloseTime > CALIBRATION_CHECK_DELAY) {
                    layCalibration.setVisibility(View.VISIBLE);
                }
            } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                // Medium or high accuracy hides the panel and restarts the 30-second suppression
                // only if it was showing.
                closeCalibrationView();
            }
        }
    }

    public boolean closeCalibrationView() {
        // Returns whether it actually hid the panel, and stamps the close time only in that case.
        if (layCalibration != null && layCalibration.getVisibility() == View.VISIBLE) {
            layCalibration.setVisibility(View.GONE);
            calibrationDialogCloseTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fires only when no pressure sensor was found; it rebuilds the pressure text in the same
     * layout as the sensor path.
     */
    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void weatherUpdated(@NonNull WeatherInfo weatherInfo) {
            // Weather results may arrive after the fragment is detached, when view updates are
            // skipped.
            if (getActivity() == null) {
                return;
            }
            // A pressure of zero is treated as no data and shows N/A.
            if (weatherInfo.atmospherePressure != 0) {
                try {
                    String presStr;
                    String unitStr;
                    if (AppManager.getInstance().isMetric) {
                        // In metric mode the value's own string form is used, so its decimals
                        // depend on the value rather than a fixed three.
                        presStr = String.format(Locale.US, "%s", weatherInfo.atmospherePressure);
                        unitStr = " mbar";
                    } else {
                        presStr = String.format(Locale.US, "%.3f", UnitConverter.millibarsToPoundsPerInch(weatherInfo.atmospherePressure));
                        unitStr = " in";
                    }
                    SpannableString spannableString = new SpannableString(presStr + unitStr);
                    spannableString.setSpan(new RelativeSizeSpan(0.764f), presStr.length(), presStr.length() + unitStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtBarPres.setText(spannableString);
                } catch (Exception e) {
                    txtBarPres.setText("N/A");
                    e.printStackTrace();
                }
            } else {
                txtBarPres.setText("N/A");
            }
        }

        @Override
        public void updateFailed(@NonNull WeatherInfo weatherInfo, boolean noInternet) {

        }
    };

    BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the location stored in AppManager rather than anything carried in the intent.
            update(AppManager.getInstance().currentLocation);
        }
    };
}
