/*
 * Reads values from the app's private preferences file, including a test's attempt history, which
 * is stored as one JSON object string.
 */
package com.cyrilio.commonlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilio.commonlibrary.history.ExamData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsUtil {
    public static final String PREFS_NAME = "commonlibrary";

    /**
     * Every reader goes through this one file, so only keys written under PREFS_NAME are visible
     * to these methods.
     */
    private static SharedPreferences getPrefs(AppCompatActivity activity) {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean containsKey(AppCompatActivity activity, String key) {
        return getPrefs(activity).contains(key);
    }

    public static String getString(AppCompatActivity activity, String key, String defaultValue) {
        return getPrefs(activity).getString(key, defaultValue);
    }

    /** The JSON object stored under key, attempt key to that attempt's saved state. */
    public static Map<String, ExamData> getExamDataMap(AppCompatActivity activity, String key) {
        Map<String, ExamData> examDataMap = new HashMap<>();
        try {
            // A missing key reads as "{}", which gives an empty map.
            JSONObject attempts = new JSONObject(getString(activity, key, "{}"));
            Iterator<String> iterator = attempts.keys();
            while (iterator.hasNext()) {
                String attemptKey = iterator.next();
                examDataMap.put(attemptKey, new ExamData(attempts.getJSONObject(attemptKey)));
            }
        } catch (JSONException e) {
            // Text that isn't a JSON object, or an attempt whose value isn't an object, stops the
            // loop; any attempts already read stay in the map.
            LoggerUtils.logException(e);
        }
        return examDataMap;
    }
}
