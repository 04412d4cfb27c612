package com.cyrilio.commonlibrary.utils;

import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

public class ThemeUtils {

    /** The name of the page stylesheet under ./themes: "dark" in night mode, else "light". */
    public static String getHTMLTheme(AppCompatActivity activity) {
        int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }
}
