package com.cyrilio.commonlibrary.utils;

import org.json.JSONArray;

public class GlobalUtils {

    public static String jsonArrayToCommaSeparatedString(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(array.optString(i));
        }
        return sb.toString();
    }

    /** Whether an element is value, as a number or as its text; false for a null array. */
    public static boolean containsValue(JSONArray array, int value) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(value).equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
