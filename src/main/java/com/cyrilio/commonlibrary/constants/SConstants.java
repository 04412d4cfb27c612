package com.cyrilio.commonlibrary.constants;

/**
 * Settings and flags that the pages read. The app sets the flags and keys before it asks for a
 * page.
 */
public class SConstants {
    // Folder of home.json under the content server's base.
    public static String app_home_path = "";
    // Days a stored copy of the content is used before it is downloaded again.
    public static int RETENTION_DAYS = 7;
    public static boolean isDebug = false;
    // Resume the current test from its saved progress instead of starting fresh.
    public static boolean RESUME_TEST_FLAG = false;
    // The savekey of the current test (the chapter's data-savekey on the home page).
    public static String CURRENT_TEST_SAVE_KEY = "";
    // "finished", "historical", or anything else for a test in progress. Never null.
    public static String CURRENT_FULL_TEST_STATUS = "inprogress";
    // The attempt to show from the current test's history.
    public static String HISTORY_TEST_KEY = "";
}
