/*
 * Shows the weather for the current location along with locally computed sun and moon times.
 * onViewCreated registers a WeatherCallBack with YahooWeatherHelper and requests an update.
 * weatherUpdated then fills the text views, converting through UnitConverter when
 * AppManager.isMetric is set. A failure that returns no data and reports no internet shows a retry
 * panel instead. While the fragment is resumed, a one-second Handler loop rewrites the
 * current-date line, and onDestroyView unregisters the callback.
 */
package com.normerex.compass;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.CustomTypefaceSpan;
import com.normerex.compass.utils.SunMoonCalculator;
import com.normerex.compass.utils.Typefaces;
import com.normerex.compass.utils.UnitConverter;
import com.normerex.compass.weather.WeatherCallBack;
import com.normerex.compass.weather.WeatherInfo;
import com.normerex.compass.weather.YahooWeatherHelper;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeatherFragment extends Fragment {
    /**
     * Shared by every updateTimes tick; onCreateView replaces its AM/PM symbols before onResume
     * can start the timer that uses it.
     */
    private final SimpleDateFormat localFormat = new SimpleDateFormat("EEE, d MMM yyyy h:mm a", Locale.US);
    /**
     * Both time patterns feed updateInfoLayout, where isMetric picks the 24-hour one and otherwise
     * the zero-padded 12-hour one.
     */
    private final DateTimeFormatter TIME_FORMATTER_12 = DateTimeFormat.forPattern("hh:mm a");
    private final DateTimeFormatter TIME_FORMATTER_24 = DateTimeFormat.forPattern("HH:mm");

    private View layNoInet, scrollView;
    private ProgressBar progress;
    private TextView txtCity, txtDate, txtUpdatedDate, txtTemp, txtTempType, txtCondition, txtLow, txtHigh,
            txtSpeed, txtDir, txtHumidity, txtPressure, txtRising,txtVisibility;

    private Handler handler;
    /**
     * Reposts itself 1000 ms after each run, so the date line refreshes about once a second until
     * stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * A new Handler is made on each resume; the no-argument constructor binds it to the calling
     * thread's Looper, which is the main thread in onResume, so the runnable may touch views.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    /**
     * Relies on startTimer having set handler, which the onResume/onPause pairing guarantees.
     */
    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    private void updateTimes() {
        txtDate.setText(localFormat.format(new Date()));
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The format pattern is fixed to Locale.US, but the symbols come from the device locale
        // with lowercase "am"/"pm" forced in. This is redone each time the view is recreated.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        localFormat.setDateFormatSymbols(symbols);
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layNoInet = view.findViewById(R.id.layNoInet);
        scrollView = view.findViewById(R.id.scrollView);
        progress = view.findViewById(R.id.progress);
        txtCity = view.findViewById(R.id.txtCity);
        txtDate = view.findViewById(R.id.txtDate);
        txtUpdatedDate = view.findViewById(R.id.txtUpdatedDate);
        txtTemp = view.findViewById(R.id.txtTemp);
        txtTempType = view.findViewById(R.id.txtTempType);
        txtHigh = view.findViewById(R.id.txtHigh);
        txtLow = view.findViewById(R.id.txtLow);
        txtCondition = view.findViewById(R.id.txtCondition);
        txtSpeed = view.findViewById(R.id.txtSpeed);
        txtDir = view.findViewById(R.id.txtDir);
        txtHumidity = view.findViewById(R.id.txtHumidity);
        txtPressure = view.findViewById(R.id.txtPressure);
        txtRising = view.findViewById(R.id.txtRising);
        txtVisibility = view.findViewById(R.id.txtVisibility);

        // MULTIPLY with white leaves the drawable's own colours unchanged wherever they are
        // already opaque.
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        view.findViewById(R.id.btnClose).setOnClickListener(v -> layNoInet.setVisibility(View.GONE));
        view.findViewById(R.id.btnOK).setOnClickListener(v -> layNoInet.setVisibility(View.GONE));
        // Unlike the first request below, the retry passes AppManager's stored location explicitly
        // and shows the spinner until a callback hides it.
        view.findViewById(R.id.btnTryAgain).setOnClickListener(v -> {
            layNoInet.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            YahooWeatherHelper.getInstance().updateWeather(AppManager.getInstance().currentLocation);
        });

        // The listener is added before the request so that this request's result can reach it.
        YahooWeatherHelper.getInstance().addWeatherListener(listener);
        YahooWeatherHelper.getInstance().updateWeather(null);

        // Fills the sun and moon times right away from the stored location, without waiting for
        // the network; weatherUpdated recomputes them later.
        updateInfoLayout(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so the helper stops calling back into
        // views that no longer exist.
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
    }

    /**
     * Returns prefix + data with the LIGHT colour and the font_arial typeface applied only to the
     * prefix. For "Wind: ", the spans cover indices 0 to 5, and the data keeps the TextView's own
     * style. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the spans.
     */
    private SpannableString getSpannableString(String prefix, String data) {
        SpannableString s = new SpannableString(prefix + data);

        final String LIGHT = "#8297a3";
        s.setSpan(new ForegroundColorSpan(Color.parseColor(LIGHT)), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Typeface typeface = Typefaces.get(getActivity(), getString(R.string.font_arial));
        s.setSpan(new CustomTypefaceSpan("", typeface), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void updateFailed(WeatherInfo weatherInfo, boolean noInternet) {
            // Only the no-data, no-internet case changes the screen. Any other failure leaves the
            // spinner and the previous content as they were.
            if (weatherInfo == null && noInternet) {
                progress.setVisibility(View.GONE);
                layNoInet.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            }
        }

        @Override
        public void weatherUpdated(WeatherInfo weatherInfo) {
            // A null activity means the fragment is detached; returning here avoids getString and
            // getView calls on a dead fragment.
            if (getActivity() == null)
                return;

            updateInfoLayout(getView());
            progress.setVisibility(View.GONE);
            layNoInet.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            txtCity.setText(weatherInfo.locationCity);

            // Unlike localFormat, this pattern puts no space before the AM/PM marker, and it is
            // rebuilt on every update.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy h:mma", Locale.US);
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            symbols.setAmPmStrings(new String[]{"am", "pm"});
            formatter.setDateFormatSymbols(symbols);
            txtUpdatedDate.setText(String.format(Locale.US, "Updated: %s Local Time", formatter.format(weatherInfo.updatedDate)));

            txtCondition.setText(weatherInfo.conditionText);

            // parseInt throws on a non-numeric windDirection, leaving the old text in txtDir. For
            // "270", the text becomes the heading symbol for 270 followed by " 270°".
            try {
                String strDir = String.format(Locale.US, "%s %s°",
                        UnitConverter.headingSymbol(Integer.parseInt(weatherInfo.windDirection)),
                        weatherInfo.windDirection);
                txtDir.setText(getSpannableString("Dir.: ", strDir));
            } catch (Exception e) {
                e.printStackTrace();
            }

            txtHumidity.setText(getSpannableString("Humidity: ",
                    "" + weatherInfo.atmosphereHumidity + "%"));

            // In the metric branch, a single try guards all six fields, so an exception in one
            // field leaves that field and every later one showing their previous values.
            if (AppManager.getInstance().isMetric) {
                txtTempType.setText("C");

                try {
                    txtTemp.setText(String.format(Locale.US, "%d°",
                            UnitConverter.fahrenheitToCelsius(weatherInfo.conditionTemp)));
                    txtLow.setText(String.format(Locale.US, "L %d°",
                            UnitConverter.fahrenheitToCelsius(weatherInfo.forecastLow)));
                    txtHigh.setText(String.format(Locale.US, "H %d°",
                            UnitConverter.fahrenheitToCelsius(weatherInfo.forecastHigh)));

                    txtSpeed.setText(getSpannableString("Wind: ",
                            String.format(Locale.US, "%.1f km/h",
                                    UnitConverter.mphToKmh(weatherInfo.windSpeed))));

                    txtPressure.setText(getSpannableString("Pressure: ",
                            String.format(Locale.US, "%s mb",
                                    weatherInfo.atmospherePressure)));

                    // The first figure is the parsed visibility times 100 passed through
                    // meterToKm, and the second is the raw value through meterToKm. For "10",
                    // these are meterToKm(1000f) and meterToKm(10f).
                    txtVisibility.setText(getSpannableString("Visibility: ",
                            String.format(Locale.US, "%.0f  (%.2f km)",
                                    UnitConverter.meterToKm(Float.parseFloat(weatherInfo.atmosphereVisibility) * 100f),
                                    UnitConverter.meterToKm(Float.parseFloat(weatherInfo.atmosphereVisibility)))));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The imperial branch prints temperature, the forecast range and wind speed
                // exactly as received, with no conversion.
                txtTempType.setText("F");
                txtTemp.setText(String.format(Locale.US, "%s°", weatherInfo.conditionTemp));
                txtLow.setText(String.format(Locale.US, "L %s°", weatherInfo.forecastLow));
                txtHigh.setText(String.format(Locale.US, "H %s°", weatherInfo.forecastHigh));

                txtSpeed.setText(getSpannableString("Wind: ",
                        String.format(Locale.US, "%s mph", weatherInfo.windSpeed)));

                // Float.parseFloat throws on a non-numeric visibility, which then keeps its earlier
                // value.
                try {
                    txtPressure.setText(getSpannableString("Pressure: ",
                            String.format(Locale.US, "%.3f in",
                                    UnitConverter.millibarsToPoundsPerInch(weatherInfo.atmospherePressure))));

                    txtVisibility.setText(getSpannableString("Visibility: ",
                            String.format(Locale.US, "%.0f  (%s mil)",
                                    UnitConverter.meterToMiles(Float.parseFloat(weatherInfo.atmosphereVisibility) * 100f),
                                    UnitConverter.meterToMiles(Float.parseFloat(weatherInfo.atmosphereVisibility)))));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Recomputes rise, transit and set for the sun and moon from the current UTC instant and the
     * stored location. It does nothing if either the location or the view is null. Latitude and
     * longitude are converted to radians for SunMoonCalculator; for example, 90° × π/180 ≈ 1.5708.
     * Any exception is swallowed, so the six fields keep their earlier text.
     */
    private void updateInfoLayout(View view) {
        if (AppManager.getInstance().currentLocation == null || view == null)
            return;

        DateTime nowUtc = DateTime.now(DateTimeZone.UTC);
        int year = nowUtc.getYear();
        int month = nowUtc.getMonthOfYear();
        int day = nowUtc.getDayOfMonth();
        int hour = nowUtc.getHourOfDay();
        int min = nowUtc.getMinuteOfHour();
        int sec = nowUtc.getSecondOfMinute();

        double lon = AppManager.getInstance().currentLocation.getLongitude()*(Math.PI/180);
        double lat = AppManager.getInstance().currentLocation.getLatitude()*(Math.PI/180);

        try {
            SunMoonCalculator smc = new SunMoonCalculator(year, month, day, hour, min, sec, lon, lat);
            smc.calcSunAndMoon();
            // Each array holds year, month, day, hour, minute and second in that order, which
            // getDateTimeGmt reads by index 0 to 5.
            int[] sunRise = SunMoonCalculator.getDate(smc.sun.rise);
            int[] sunTransit = SunMoonCalculator.getDate(smc.sun.transit);
            int[] sunSet = SunMoonCalculator.getDate(smc.sun.set);
            int[] moonRise = SunMoonCalculator.getDate(smc.moon.rise);
            int[] moonTransit = SunMoonCalculator.getDate(smc.moon.transit);
            int[] moonSet = SunMoonCalculator.getDate(smc.moon.set);

            TextView txtSunRise = view.findViewById(R.id.txtSunRise);
            TextView txtSunTop = view.findViewById(R.id.txtSunTop);
            TextView txtSunSet = view.findViewById(R.id.txtSunSet);
            TextView txtMoonRise = view.findViewById(R.id.txtMoonRise);
            TextView txtMoonTop = view.findViewById(R.id.txtMoonTop);
            TextView txtMoonSet = view.findViewById(R.id.txtMoonSet);

            // The same isMetric flag that selects Celsius also selects 24-hour clock output here.
            DateTimeFormatter formatter = AppManager.getInstance().isMetric ? TIME_FORMATTER_24 : TIME_FORMATTER_12;

            // Each field shows two lines: the event in the device's zone marked LOC, then the same
            // instant in UTC marked GMT. This String.format uses the default locale, unlike the
            // US-locale calls above.
            DateTime gmt = getDateTimeGmt(sunRise);
            txtSunRise.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(gmt).toString(formatter),
                    gmt.toString(formatter)));

            gmt = getDateTimeGmt(sunSet);
            txtSunSet.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(gmt).toString(formatter),
                    gmt.toString(formatter)));

            gmt = getDateTimeGmt(sunTransit);
            txtSunTop.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(gmt).toString(formatter),
                    gmt.toString(formatter)));

            gmt = getDateTimeGmt(moonRise);
            txtMoonRise.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(gmt).toString(formatter),
                    gmt.toString(formatter)));

            gmt = getDateTimeGmt(moonSet);
            txtMoonSet.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(gmt).toString(formatter),
                    gmt.toString(formatter)));

            gmt = getDateTimeGmt(moonTransit);
            txtMoonTop.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(gmt).toString(formatter),
                    gmt.toString(formatter)));
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds the instant in UTC with zero milliseconds. Out-of-range fields make Joda throw, and
     * updateInfoLayout catches that.
     */
    private DateTime getDateTimeGmt(int[] time) {
        return new DateTime(time[0], time[1], time[2], time[3], time[4], time[5],
                0, DateTimeZone.UTC);
    }

    private DateTime getDateTimeLocal(DateTime dateTime) {
        // The same millisecond instant is re-expressed in Joda's default time zone, so only the
        // displayed clock fields change.
        return new DateTime(dateTime.getMillis());
    }
}
