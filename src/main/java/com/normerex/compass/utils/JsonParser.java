/*
 * Wraps org.json access in lenient helpers that catch JSONException, print it, and return a
 * fallback such as an empty object or array, an empty string, -1 or 0. The list builders rely on
 * getArray and getObject, so a missing key gives an empty list and a non-object element becomes an
 * empty JSONObject rather than an error. Clones are made by serialising to text and parsing again,
 * which gives a copy that shares no nested objects with the source.
 */
package com.normerex.compass.utils;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static JSONObject createObject(String stringJson) {
        // A null input and an unparsable one both come back as an empty object, so callers cannot
        // tell either apart from "{}".
        if (stringJson == null) {
            return new JSONObject();
        }
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(stringJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONObject cloneJsonObject(JSONObject jsonObject) {
        JSONObject newObject = new JSONObject();
        try {
            // The round trip through text gives an independent copy, so edits to the clone do not
            // reach the source's nested objects.
            newObject = new JSONObject(jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newObject;
    }

    public static JSONArray createJsonArray(String stringArray) {
        if (stringArray == null) {
            return new JSONArray();
        }
        JSONArray array = new JSONArray();
        try {
            array = new JSONArray(stringArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    public static ArrayList<JSONObject> getJsonObjectsList(String data) {
        try {
            // If the whole string fails to parse, the result is an empty list rather than a
            // partial one.
            JSONArray array = new JSONArray(data);
            ArrayList<JSONObject> result = new ArrayList<JSONObject>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // getObject turns a non-object element into an empty JSONObject, so the list keeps
                // one entry per element; for example, [{"a":1},5] gives two entries, the second
                // empty.
                result.add(getObject(array, i));
            }
            return result;
        } catch (JSONException e) {
            Log.e("Info", "error = " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return new ArrayList<JSONObject>();
    }

    public static ArrayList<JSONObject> getJsonObjectsList(JSONArray array) {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(getObject(array, i));
        }
        return result;
    }

    public static ArrayList<JSONObject> getJsonObjectsList(JSONObject container, String key) {
        // getArray returns an empty array for a missing key and a one-element array for a lone
        // object, so in those cases this yields zero or one entries.
        JSONArray array = getArray(container, key);
        ArrayList<JSONObject> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(getObject(array, i));
        }
        return result;
    }

    public static ArrayList<String> getStringList(JSONObject container, String key) {
        JSONArray array = getArray(container, key);
        ArrayList<String> result = new ArrayList<String>(array.length());
        // An element whose getString fails is skipped, so the result can be shorter than the
        // array.
        for (int i = 0; i < array.length(); i++) {
            try {
                result.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean hasKey(JSONObject container, String key) {
        boolean result = container.has(key);
        if (result) {
            String value = getString(container, key);
            // getString already maps "null" to "", so the length check also covers a JSON null; a
            // present key counts only when its value is non-empty.
            result = value.length() > 0 && !value.contentEquals("null");
        }
        return result;
    }

    public static JSONArray cloneJsonArray(JSONArray jsonArray) {
        JSONArray newArray = new JSONArray();
        try {
            newArray = new JSONArray(jsonArray.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newArray;
    }

    /*
     * get object by String key
     */

    public static JSONObject getObject(JSONObject container, String key) {
        JSONObject result = new JSONObject();
        try {
            result = container.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }

        return result;
    }

    /*
     * get object by int index
     */

    public static JSONObject getObject(JSONArray container, int index) {
        JSONObject result = new JSONObject();
        try {
            result = container.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONArray getArray(JSONObject container, String key) {
        JSONArray result = new JSONArray();
        try {
            result = container.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                // Falls back to wrapping a single object; for example, {"k":{"x":1}} gives
                // [{"x":1}]. If that also fails, the array stays empty.
                result.put(container.getJSONObject(key));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    public static JSONArray getArray(JSONArray container, int index) {
        JSONArray result = new JSONArray();
        try {
            result = container.getJSONArray(index);

        } catch (JSONException e) {
            e.printStackTrace();
            try {
                // Same single-object fallback as the keyed version, applied to the element at the
                // given index.
                result.put(container.getJSONObject(index));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }


    public static String getString(JSONObject obj, String key) {
        String result = "";
        try {
            result = obj.getString(key);
            // Compared case-insensitively, so "null", "NULL" and a JSON null all become "".
            if (result.toLowerCase().contentEquals("null")) {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static String getString(JSONArray container, int index) {
        String result = "";
        try {
            result = container.getString(index);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", "" + index);
        }
        return result;
    }

    public static int getInt(JSONObject obj, String key) {
        // -1 signals a missing or non-numeric value; getIntDefZero returns 0 instead for callers
        // that need a neutral default.
        int result = -1;
        try {
            result = obj.getInt(key);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static JSONObject setInt(JSONObject obj, String key, int value) {
        JSONObject result = new JSONObject();
        try {
            // put returns the object it was called on, so on success the caller gets obj back with
            // the key set; on failure it gets an unrelated empty object.
            result = obj.put(key, value);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static int getIntDefZero(JSONObject obj, String key) {
        int result = 0;
        try {
            result = obj.getInt(key);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static boolean getBoolean(JSONObject obj, String key) {
        boolean result = false;
        try {
            result = obj.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            // Accepts numeric flags as a fallback: 1 is true and any other number is false. A
            // missing key gives getInt's -1, and so false.
            result = getInt(obj, key) == 1;
        }
        return result;
    }

    public static Long getLong(JSONObject obj, String key) {
        // -1 is the fallback here; getLongDefZero uses 0 instead.
        Long result = -1L;
        try {
            result = obj.getLong(key);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static Long getLongDefZero(JSONObject obj, String key) {
        Long result = 0L;
        try {
            result = obj.getLong(key);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static double getDouble(JSONObject obj, String key) {
        double result = -1;
        try {
            result = obj.getDouble(key);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static float getFloat(JSONObject obj, String key) {
        float result = -1;
        try {
            // Read as a double and narrowed, so the result is rounded to float precision.
            result = (float) obj.getDouble(key);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("myLogs", key);
        }
        return result;
    }

    public static JSONArray createJsonArray(ArrayList<JSONObject> objects) {
        JSONArray array = new JSONArray();
        // Keeps the list's order, and an empty list gives an empty array.
        for (JSONObject object : objects) {
            array.put(object);
        }
        return array;
    }
}
