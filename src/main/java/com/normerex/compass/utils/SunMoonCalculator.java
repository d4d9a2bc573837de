package com.normerex.compass.utils;

/**
 * Sun and moon for a UTC instant and a place (radians, longitude east positive): azimuth (from
 * north through east) and elevation at that instant, and rise, transit and set (Julian days, UT)
 * in the local mean solar day holding it; the moon's falls back to the nearest one next to that
 * day when it has none. A rise or set that doesn't happen (polar day or night) is NaN.
 * Low-precision solar coordinates (about 0.01°) and lunar theory (about 0.3°); rise and set are
 * when the upper limb meets the horizon with refraction (sun at -0.833°, moon at
 * 0.7275 * parallax - 0.567°).
 */
public class SunMoonCalculator {
    public static class Body {
        public double rise, transit, set, azimuth, elevation;
    }

    public final Body sun = new Body();
    public final Body moon = new Body();
    private final double jd, lon, lat;

    public SunMoonCalculator(int year, int month, int day, int hour, int minute, int second, double lon, double lat) {
        // January and February count as months 13 and 14 of the previous year, which puts the leap
        // day at the year's end.
        if (month < 3) {
            year--;
            month += 12;
        }
        int century = year / 100;
        // The 2 - century + century / 4 part is the Gregorian calendar correction. For example,
        // 2000-01-01 12:00 gives 2451545.0.
        jd = Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + 2 - century + century / 4
                - 1524.5 + (hour + (minute + second / 60.0) / 60.0) / 24.0;
        this.lon = lon;
        this.lat = lat;
    }

    public void calcSunAndMoon() {
        calc(sun, false);
        calc(moon, true);
    }

    /** {year, month, day, hour, minute, second} (UTC) of a Julian day; all 0 for NaN. */
    public static int[] getDate(double jd) {
        // The 0.5 moves the day start from noon to midnight, and the time is rounded to a whole
        // second. NaN stays NaN and casts to 0.
        double seconds = Math.floor((jd + 0.5) * 86400 + 0.5);
        double z = Math.floor(seconds / 86400);
        double s = seconds - z * 86400;
        // This undoes the Gregorian correction applied in the constructor.
        double alpha = Math.floor((z - 1867216.25) / 36524.25);
        double b = z + 1 + alpha - Math.floor(alpha / 4) + 1524;
        double c = Math.floor((b - 122.1) / 365.25);
        double d = Math.floor(365.25 * c);
        double e = Math.floor((b - d) / 30.6001);
        double month = e < 14 ? e - 1 : e - 13;
        double year = month > 2 ? c - 4716 : c - 4715;
        return new int[]{(int) year, (int) month, (int) (b - d - Math.floor(30.6001 * e)),
                (int) (s / 3600), (int) (s % 3600 / 60), (int) (s % 60)};
    }

    private void calc(Body body, boolean isMoon) {
        double[] p = position(jd, isMoon);
        // The local hour angle is sidereal time plus east longitude minus right ascension.
        double h = siderealTime(jd) + lon - p[0];
        body.elevation = Math.asin(Math.sin(lat) * Math.sin(p[1]) + Math.cos(lat) * Math.cos(p[1]) * Math.cos(h));
        // Seen from the surface, not the earth's centre: lowered by the parallax.
        body.elevation -= p[2] * Math.cos(body.elevation);
        body.azimuth = Math.atan2(-Math.cos(p[1]) * Math.sin(h),
                Math.sin(p[1]) * Math.cos(lat) - Math.cos(p[1]) * Math.sin(lat) * Math.cos(h));
        // atan2 gives -π..π; this shifts it to 0..2π.
        if (body.azimuth < 0) {
            body.azimuth += 2 * Math.PI;
        }
        // This is local mean midnight as a Julian day. At jd 2451545.0 it is 2451544.5 at
        // longitude 0, and 2451544.25 at 90° east.
        double dayStart = Math.floor(jd + 0.5 + lon / (2 * Math.PI)) - 0.5 - lon / (2 * Math.PI);
        body.rise = event(-1, dayStart, isMoon);
        body.transit = event(0, dayStart, isMoon);
        body.set = event(1, dayStart, isMoon);
    }

    /** kind -1 rise, 0 transit, 1 set: the event in [dayStart, dayStart + 1) or the one next to it. */
    private double event(int kind, double dayStart, boolean isMoon) {
        // Turns of the hour angle per day.
        double rate = isMoon ? 0.966 : 1.0;
        // The search starts at local noon, halfway through the day.
        double t = iterate(kind, dayStart + 0.5, isMoon, rate);
        if (t < dayStart || t >= dayStart + 1) {
            // If the event falls outside the day, one more search starts a turn earlier or later.
            // NaN fails both comparisons and is returned unchanged.
            t = iterate(kind, t + (t < dayStart ? 1 : -1) / rate, isMoon, rate);
        }
        return t;
    }

    /** Moves t to where the hour angle is the event's, recomputing the position each step. */
    private double iterate(int kind, double t, boolean isMoon, double rate) {
        for (int i = 0; i < 20; i++) {
            double[] p = position(t, isMoon);
            double target = 0;
            if (kind != 0) {
                // This is the altitude of the event: the refraction and limb value for the sun, or
                // the parallax-dependent one for the moon.
                double h0 = isMoon ? 0.7275 * p[2] - Math.toRadians(0.5667) : Math.toRadians(-0.833);
                double cosH = (Math.sin(h0) - Math.sin(lat) * Math.sin(p[1])) / (Math.cos(lat) * Math.cos(p[1]));
                // |cosH| > 1 means the body never reaches that altitude, so there is no rise or
                // set.
                if (Math.abs(cosH) > 1) {
                    return Double.NaN;
                }
                // A rise has a negative hour angle (east of the meridian) and a set a positive
                // one.
                target = kind * Math.acos(cosH);
            }
            // IEEEremainder brings the gap into -π..π, so each step moves to the nearest crossing.
            double dh = Math.IEEEremainder(target - (siderealTime(t) + lon - p[0]), 2 * Math.PI);
            // The gap in turns, divided by rate, gives days. For example, π/2 for the sun is 0.25
            // day.
            double dt = dh / (2 * Math.PI * rate);
            t += dt;
            // 1e-6 day is under 0.1 s; at most 20 steps are taken.
            if (Math.abs(dt) < 1e-6) {
                break;
            }
        }
        return t;
    }

    /** Greenwich mean sidereal time in radians. */
    private static double siderealTime(double jd) {
        // The angle is counted from 2451545.0 and grows about 360.9856° per day.
        return Math.toRadians(280.46061837 + 360.98564736629 * (jd - 2451545.0));
    }

    /** {right ascension, declination, horizontal parallax} in radians, of date. */
    private static double[] position(double jd, boolean isMoon) {
        double n = jd - 2451545.0;
        // This is the obliquity of the ecliptic, which converts ecliptic longitude and latitude to
        // right ascension and declination.
        double eps = Math.toRadians(23.439 - 0.0000004 * n);
        double lambda, beta = 0, parallax;
        if (isMoon) {
            // The moon's series use Julian centuries since 2451545.0.
            double t = n / 36525;
            lambda = 218.32 + 481267.881 * t + 6.29 * sin(135.0 + 477198.87 * t) - 1.27 * sin(259.3 - 413335.36 * t)
                    + 0.66 * sin(235.7 + 890534.22 * t) + 0.21 * sin(269.9 + 954397.74 * t)
                    - 0.19 * sin(357.5 + 35999.05 * t) - 0.11 * sin(186.5 + 966404.03 * t);
            beta = Math.toRadians(5.13 * sin(93.3 + 483202.02 * t) + 0.28 * sin(228.2 + 960400.89 * t)
                    - 0.28 * sin(318.3 + 6003.15 * t) - 0.17 * sin(217.6 - 407332.21 * t));
            parallax = Math.toRadians(0.9508 + 0.0518 * cos(135.0 + 477198.87 * t) + 0.0095 * cos(259.3 - 413335.36 * t)
                    + 0.0078 * cos(235.7 + 890534.22 * t) + 0.0028 * cos(269.9 + 954397.74 * t));
        } else {
            // g is the sun's mean anomaly in degrees.
            double g = 357.528 + 0.9856003 * n;
            lambda = 280.460 + 0.9856474 * n + 1.915 * sin(g) + 0.020 * sin(2 * g);
            // The sun's parallax, 8.8".
            parallax = 4.26e-5;
        }
        lambda = Math.toRadians(lambda);
        // atan2 keeps the right ascension in the same quadrant as lambda.
        double ra = Math.atan2(Math.sin(lambda) * Math.cos(eps) - Math.tan(beta) * Math.sin(eps), Math.cos(lambda));
        double dec = Math.asin(Math.sin(beta) * Math.cos(eps) + Math.cos(beta) * Math.sin(eps) * Math.sin(lambda));
        return new double[]{ra, dec, parallax};
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
