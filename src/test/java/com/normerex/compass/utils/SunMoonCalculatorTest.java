package com.normerex.compass.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.Test;

// Reference times (UT): PyEphem 4.1.4 with the USNO convention (upper limb, horizon -34'); for
// Greenwich on 2024-06-21 they agree with the almanac's sunrise 04:43 and sunset 21:21 BST.
public class SunMoonCalculatorTest {

    @Test
    public void greenwichOnMidsummerDayMatchesAlmanac() {
        SunMoonCalculator smc = at(2024, 6, 21, 51.4769, -0.0005);
        // Sun times must fall within 2 minutes of the reference and moon times within 10.
        assertTime("2024-06-21T03:42:54", smc.sun.rise, 2);
        assertTime("2024-06-21T12:01:55", smc.sun.transit, 2);
        assertTime("2024-06-21T20:20:55", smc.sun.set, 2);
        assertTime("2024-06-21T20:43:16", smc.moon.rise, 10);
        assertTime("2024-06-21T23:59:30", smc.moon.transit, 10);
        assertTime("2024-06-21T02:24:07", smc.moon.set, 10);
        // Near noon the sun is due south. At the solstice, 90 − 51.4769 + 23.44 ≈ 61.96°
        // elevation.
        assertEquals(179.06, Math.toDegrees(smc.sun.azimuth), 0.1);
        assertEquals(61.96, Math.toDegrees(smc.sun.elevation), 0.1);
        assertEquals(15.84, Math.toDegrees(smc.moon.azimuth), 1);
        assertEquals(-66.32, Math.toDegrees(smc.moon.elevation), 1);
    }

    @Test
    public void daysWithoutAnEvent() {
        // New York, 2024-03-15: no moonset in that local day, the next one is given.
        assertTime("2024-03-16T05:54:46", at(2024, 3, 15, 40.7128, -74.0060).moon.set, 10);
        // Tromsø at midwinter: the sun transits below the horizon and neither rises nor sets.
        SunMoonCalculator polar = at(2024, 12, 21, 69.6496, 18.9560);
        assertTime("2024-12-21T10:42:26", polar.sun.transit, 2);
        assertEquals(Double.NaN, polar.sun.rise, 0);
        // A missing event gives NaN, and getDate turns that into six zeros.
        assertArrayEquals(new int[6], SunMoonCalculator.getDate(polar.sun.set));
    }

    private static SunMoonCalculator at(int year, int month, int day, double latDeg, double lonDeg) {
        // The constructor takes longitude before latitude, both in radians. Azimuth and elevation
        // are for 12:00 UT.
        SunMoonCalculator smc = new SunMoonCalculator(year, month, day, 12, 0, 0, Math.toRadians(lonDeg), Math.toRadians(latDeg));
        smc.calcSunAndMoon();
        return smc;
    }

    private static void assertTime(String expectedUtc, double jd, double minutes) {
        int[] d = SunMoonCalculator.getDate(jd);
        LocalDateTime actual = LocalDateTime.of(d[0], d[1], d[2], d[3], d[4], d[5]);
        // getSeconds truncates, so the difference in minutes is checked to within a second.
        assertEquals(0, Duration.between(LocalDateTime.parse(expectedUtc), actual).getSeconds() / 60.0, minutes);
    }
}
