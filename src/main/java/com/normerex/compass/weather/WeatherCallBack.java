package com.normerex.compass.weather;

public interface WeatherCallBack {
    /**
     * Called on the main thread. It is also called when a null location repeats the last result.
     */
    void weatherUpdated(WeatherInfo weatherInfo);

    /**
     * weatherInfo is the last good result (null when there is none); noInternet tells a
     * connection failure from a bad answer.
     */
    void updateFailed(WeatherInfo weatherInfo, boolean noInternet);
}
