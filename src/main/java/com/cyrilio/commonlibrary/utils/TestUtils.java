package com.cyrilio.commonlibrary.utils;

import com.cyrilio.commonlibrary.constants.SConstants;

public class TestUtils {

    /** The key of the current test's progress. */
    public static String getSaveKey() {
        return SConstants.CURRENT_TEST_SAVE_KEY;
    }

    /** The key of the current test's finished attempt. */
    public static String getSaveKeyFullTestFinish() {
        return getSaveKey() + "_finished";
    }

    /** The key of the current test's history map (attempt key to that attempt's saved state). */
    public static String getHistoryTestKey() {
        return getSaveKey() + "_history";
    }
}
