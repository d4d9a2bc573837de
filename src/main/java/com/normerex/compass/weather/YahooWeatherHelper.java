/*
 * Keeps one shared helper that fetches the weather for a position over HTTP on a single background
 * thread and reports the outcome to registered listeners on the main thread. updateWeather checks
 * for a position and a network, builds a YQL query against the address held in the preferences,
 * then download fetches the answer text and parse turns its channel object into a WeatherInfo. The
 * last good result stays in weatherInfo, which is only written inside main-thread posts, and it
 * travels with every failure so listeners can keep showing it. Listeners are notified through a
 * copy of the list.
 */
package com.normerex.compass.weather;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.normerex.compass.NVApplication;
import com.normerex.compass.utils.AppManager;
import com.normerex.compass.utils.JsonParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the weather for a position from the Yahoo weather JSON service and hands it to the
 * listeners on the main thread. The service address is the preference WEATHER_URL_KEY in the
 * "settings" preferences.
 */
public class YahooWeatherHelper {
    public static final String WEATHER_URL_KEY = "weather_url";
    private static final String DEFAULT_URL = "https://query.yahooapis.com/v1/public/yql";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static YahooWeatherHelper instance;

    /**
     * Iterated only through a copy in deliver, so a listener may add or remove listeners from
     * inside its own callback.
     */
    private final List<WeatherCallBack> listeners = new ArrayList<>();
    /**
     * Every delivery and every write of weatherInfo is posted here, so callbacks run on the main
     * thread and never inside updateWeather itself.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so requests run one after another in the order they were asked for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Last successfully parsed answer; null until the first success, and never reset by a failure.
     */
    private WeatherInfo weatherInfo;

    public static YahooWeatherHelper getInstance() {
        if (instance == null) {
            instance = new YahooWeatherHelper();
        }
        return instance;
    }

    public void addWeatherListener(WeatherCallBack listener) {
        // The contains check keeps a listener registered twice from being called twice per result.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeWeatherListener(WeatherCallBack listener) {
        listeners.remove(listener);
    }

    /**
     * A null location repeats the last result, or fetches for the current location when there is
     * none yet.
     */
    public void updateWeather(Location location) {
        // With no new position, the cached answer is replayed as a success rather than fetched
        // again.
        if (location == null && weatherInfo != null) {
            handler.post(() -> deliver(weatherInfo, false, false));
            return;
        }
        if (location == null) {
            // Without a cached answer, the app-wide current position is the fallback.
            location = AppManager.getInstance().currentLocation;
        }
        // No position at all: nothing is fetched and no listener is told.
        if (location == null) {
            return;
        }
        Context context = NVApplication.getContext();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (net == null || !net.isConnectedOrConnecting()) {
            // Offline is reported as a failure with noInternet true, carrying the cached answer
            // (null if none).
            handler.post(() -> deliver(weatherInfo, true, true));
            return;
        }
        // Read on every call, so a changed preference takes effect on the next update without a
        // restart.
        String url = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(WEATHER_URL_KEY, DEFAULT_URL);
        // Locale.US keeps a dot as the decimal mark whatever the device locale; %f gives six
        // places, so 40.758, -73.9855 becomes text="(40.758000,-73.985500)". u='f' asks for
        // Fahrenheit, the unit WeatherInfo holds.
        String query = String.format(Locale.US, "select * from weather.forecast where woeid in "
                + "(select woeid from geo.places(1) where text=\"(%f,%f)\") and u='f'",
                location.getLatitude(), location.getLongitude());
        executor.execute(() -> {
            try {
                // The query is URL-encoded, so its spaces, quotes and brackets survive in the
                // query string.
                WeatherInfo info = parse(download(url + "?q=" + URLEncoder.encode(query, "UTF-8") + "&format=json"));
                handler.post(() -> {
                    if (info == null) {
                        // A null parse means the service answered but had no channel: a failure
                        // with noInternet false, still carrying the cached answer.
                        deliver(weatherInfo, true, false);
                        return;
                    }
                    // The cache is replaced only on a successful parse and only on the main
                    // thread.
                    weatherInfo = info;
                    deliver(info, false, false);
                });
            } catch (IOException e) {
                // Connection errors and timeouts reach here and are reported like being offline.
                handler.post(() -> deliver(weatherInfo, true, true));
            }
        });
    }

    private void deliver(WeatherInfo info, boolean failed, boolean noInternet) {
        // The copy protects the loop from changes the callbacks make to the list.
        for (WeatherCallBack listener : new ArrayList<>(listeners)) {
            if (failed) {
                listener.updateFailed(info, noInternet);
            } else {
                listener.weatherUpdated(info);
            }
        }
    }

    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Each of connecting and reading gives up after 15 seconds with an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read signals the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs after try-with-resources has closed the stream, on success and on failure
            // alike.
            connection.disconnect();
        }
    }

    /**
     * Reads query.results.channel; null when the answer has no channel (place not found).
     */
    private static WeatherInfo parse(String json) {
        JSONObject results = JsonParser.getObject(JsonParser.getObject(JsonParser.createObject(json), "query"), "results");
        // A missing channel means the place lookup found nothing; the caller turns null into a
        // failure.
        if (!results.has("channel")) {
            return null;
        }
        JSONObject channel = JsonParser.getObject(results, "channel");
        JSONObject item = JsonParser.getObject(channel, "item");
        JSONObject condition = JsonParser.getObject(item, "condition");
        // The first entry of the forecast array supplies today's low and high.
        JSONObject today = JsonParser.getObject(JsonParser.getArray(item, "forecast"), 0);
        JSONObject wind = JsonParser.getObject(channel, "wind");
        JSONObject atmosphere = JsonParser.getObject(channel, "atmosphere");

        WeatherInfo info = new WeatherInfo();
        info.locationCity = JsonParser.getString(JsonParser.getObject(channel, "location"), "city");
        try {
            // The pattern expects a 12-hour clock with an am/pm marker and a zone name; any parse
            // failure falls back to the current time.
            info.updatedDate = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a zzz", Locale.US)
                    .parse(JsonParser.getString(channel, "lastBuildDate"));
        } catch (Exception e) {
            info.updatedDate = new Date();
        }
        info.conditionText = JsonParser.getString(condition, "text");
        info.conditionTemp = JsonParser.getInt(condition, "temp");
        info.forecastLow = JsonParser.getInt(today, "low");
        info.forecastHigh = JsonParser.getInt(today, "high");
        info.windSpeed = JsonParser.getFloat(wind, "speed");
        info.windDirection = JsonParser.getString(wind, "direction");
        info.atmosphereHumidity = JsonParser.getInt(atmosphere, "humidity");
        // A missing pressure becomes 0, the value WeatherInfo documents for none.
        info.atmospherePressure = JsonParser.hasKey(atmosphere, "pressure") ? JsonParser.getFloat(atmosphere, "pressure") : 0;
        // The service gives miles (u=f); the screen reads metres.
        info.atmosphereVisibility = String.valueOf(Math.round(JsonParser.getDouble(atmosphere, "visibility") * 1609.344));
        return info;
    }
}
