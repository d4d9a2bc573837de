/*
 * Checks UnitConverter's coordinate strings, unit conversions, compass-point names and accuracy
 * levels against fixed inputs.
 */
package com.normerex.compass.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConverterTest {

    @Test
    public void coordinatesShowHemispheresAndCarryRoundedSeconds() {
        assertEquals("40°26'46\" N", UnitConverter.convertLatitudeToDMS(40.446111));
        // The hemisphere letter comes from the sign, so no minus is shown.
        assertEquals("33°52'0\" S", UnitConverter.convertLatitudeToDMS(-33.866667));
        assertEquals("79°58'56\" W", UnitConverter.convertLongitudeToDMS(-79.982222));
        // 10.99999 gives 59 min 59.96 s; the seconds round to 60 and carry into minutes and
        // degrees, giving 11 deg 0 min 0 s.
        assertEquals("11°0'0\" E", UnitConverter.convertLongitudeToDMS(10.99999));
        assertEquals("40°26.767'", UnitConverter.convertCoordinateToDMM(40.446111));
        // DMM keeps the sign. 0.9999999 deg is 59.999994 min, which rounds to 60.000 and carries
        // to -11 deg 0.000 min.
        assertEquals("-11°0.000'", UnitConverter.convertCoordinateToDMM(-10.9999999));
    }

    @Test
    public void unitsHeadingsAndAccuracyLevels() {
        assertEquals(328.084, UnitConverter.meterToFeet(100), 0.001);
        assertEquals(1.5, UnitConverter.meterToKm(1500), 1e-9);
        assertEquals(1.0, UnitConverter.meterToMiles(1609.344), 1e-9);
        assertEquals(36.0, UnitConverter.mpsToKmh(10), 1e-9);
        assertEquals(22.369, UnitConverter.mpsToMph(10), 0.001);
        assertEquals(16.093, UnitConverter.mphToKmh(10), 0.001);
        assertEquals(-40, UnitConverter.fahrenheitToCelsius(-40));
        // 33 F is 0.56 C, which rounds to the integer 1.
        assertEquals(1, UnitConverter.fahrenheitToCelsius(33));
        // 1013.25 mbar is one standard atmosphere, 29.921 inHg.
        assertEquals(29.921, UnitConverter.millibarsToPoundsPerInch(1013.25), 0.001);

        // Sixteen points of 22.5 deg each: N ends at 11.25, so 11 is N and 12 is NNE. 349 is past
        // 348.75, so it is N again, and -90 wraps to W.
        assertEquals("N", UnitConverter.headingSymbol(11));
        assertEquals("NNE", UnitConverter.headingSymbol(12));
        assertEquals("SSW", UnitConverter.headingSymbol(200));
        assertEquals("N", UnitConverter.headingSymbol(349));
        assertEquals("W", UnitConverter.headingSymbol(-90));

        // Smaller inputs give higher levels: 3 gives 4, 10 gives 3, 35 gives 1 and 100 gives 0.
        assertEquals(4, UnitConverter.accuracyLevel(3));
        assertEquals(3, UnitConverter.accuracyLevel(10));
        assertEquals(1, UnitConverter.accuracyLevel(35));
        assertEquals(0, UnitConverter.accuracyLevel(100));
    }
}
