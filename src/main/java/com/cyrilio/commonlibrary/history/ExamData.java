package com.cyrilio.commonlibrary.history;

import org.json.JSONObject;

/** One attempt of a test: its saved state. */
public class ExamData {
    private final JSONObject details;

    public ExamData(JSONObject details) {
        this.details = details;
    }

    public JSONObject getDetails() {
        return details;
    }
}
