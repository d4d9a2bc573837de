package com.normerex.compass.utils;

import java.util.Locale;

/**
 * Coordinate formats and unit conversions shared by every screen.
 */
public class UnitConverter {
    private static final String[] HEADINGS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    // Accuracy radii in metres; each one the accuracy is within lights one more GPS dot.
    private static final double[] ACCURACY_LIMITS = {50, 20, 10, 5};

    public static String convertLatitudeToDMS(double latitude) {
        return toDMS(latitude, latitude < 0 ? "S" : "N");
    }

    public static String convertLongitudeToDMS(double longitude) {
        return toDMS(longitude, longitude < 0 ? "W" : "E");
    }

    /**
     * Rounds to whole seconds before splitting, so 59.6" carries into the minutes instead of
     * showing 60". Example: 40.446111 gives 40°26'46" N.
     */
    private static String toDMS(double coordinate, String hemisphere) {
        long seconds = Math.round(Math.abs(coordinate) * 3600);
        return String.format(Locale.US, "%d°%d'%d\" %s", seconds / 3600, seconds % 3600 / 60, seconds % 60, hemisphere);
    }

    /**
     * Degrees and decimal minutes, signed since it serves both axes. Example: -79.982222 gives
     * -79°58.933'.
     */
    public static String convertCoordinateToDMM(double coordinate) {
        // Rounds to thousandths of a minute before splitting, so 59.9996' carries into the
        // degrees. Example: 79.982222 × 60000 rounds to 4798933, which gives 79 and 58.933.
        long thousandths = Math.round(Math.abs(coordinate) * 60000);
        return String.format(Locale.US, "%s%d°%.3f'", coordinate < 0 ? "-" : "", thousandths / 60000, thousandths % 60000 / 1000.0);
    }

    public static double meterToFeet(double meters) {
        return meters / 0.3048;
    }

    public static double meterToKm(double meters) {
        return meters / 1000;
    }

    public static double meterToMiles(double meters) {
        return meters / 1609.344;
    }

    public static double mpsToKmh(double mps) {
        return mps * 3.6;
    }

    public static double mpsToMph(double mps) {
        // Example: 10 m/s gives 22.37 mph.
        return mps * 3600 / 1609.344;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static int fahrenheitToCelsius(double fahrenheit) {
        // Rounds to the nearest whole degree, e.g. 50 °F gives 10.
        return (int) Math.round((fahrenheit - 32) * 5 / 9);
    }

    /**
     * Millibars to inches of mercury, the "in" the screens show.
     */
    public static double millibarsToPoundsPerInch(double millibars) {
        return millibars * 0.0295299830714;
    }

    /**
     * The nearest of the 16 compass points. Example: 200 gives SSW.
     */
    public static String headingSymbol(int degrees) {
        // Normalises first so negative input works, e.g. -90 becomes 270 (W). The final % 16 folds
        // 348.75 and up back to N: 350 / 22.5 rounds to 16, which wraps to 0.
        return HEADINGS[(int) Math.round(((degrees % 360 + 360) % 360) / 22.5) % 16];
    }

    /**
     * Counts the limits the accuracy is at or under, giving 0 to 4. Example: 8 m passes 50, 20 and
     * 10, so it gives 3. Anything over 50 m, or NaN, gives 0.
     */
    public static int accuracyLevel(double accuracy) {
        int level = 0;
        for (double limit : ACCURACY_LIMITS) {
            if (accuracy <= limit) {
                level++;
            }
        }
        return level;
    }
}
