package com.normerex.compass.weather;

import java.util.Date;

/**
 * One answer of the weather service: temperatures in whole °F, wind in mph, pressure in mbar
 * (0 when none), visibility in metres as text.
 */
public class WeatherInfo {
    public String locationCity;
    public Date updatedDate;
    public String conditionText;
    public int conditionTemp;
    public int forecastLow;
    public int forecastHigh;
    public float windSpeed;
    public String windDirection;
    public int atmosphereHumidity;
    /**
     * Also 0 when the answer has no pressure, so a real 0 cannot be told apart.
     */
    public float atmospherePressure;
    public String atmosphereVisibility;
}
