/*
 * createJsonArray must return an empty array, not null or an exception, both for null text and for
 * an unterminated array.
 */
package com.normerex.compass.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonParserTest {

    @Test
    public void nullOrMalformedArrayTextGivesAnEmptyArray() {
        assertEquals(0, JsonParser.createJsonArray((String) null).length());
        assertEquals(0, JsonParser.createJsonArray("[1, 2").length());
    }
}
