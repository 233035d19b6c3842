package com.bravotra.sdk.logging;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reporting of the SDK into the analytics session.
 */
public final class BravoTraReport {

    /**
     * Starts the analytics session of this process if none runs yet, so reports have a session to
     * go to. The first call must be on the main thread.
     */
    public static void init(Context context) {
        Analytics.getInstance().startSession(context, null, null);
    }

    /**
     * Reports e as a crash: its cause (the class of its root cause), message and stack frames.
     */
    public static void reportException(Context context, Exception e) {
        init(context);
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }

        JSONArray stack = new JSONArray();
        for (StackTraceElement frame : e.getStackTrace()) {
            stack.put(frame.toString());
        }
        try {
            JSONObject report = new JSONObject();
            report.put("cause", cause.getClass().getName());
            report.put("error_message", String.valueOf(e.getMessage()));
            report.put("stack", stack);
            Analytics.getInstance().reportCrash(report);
        } catch (JSONException ignored) {
            // the keys are fixed and the values are not null
        }
    }
}
