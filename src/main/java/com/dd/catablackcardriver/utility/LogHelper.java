package com.dd.catablackcardriver.utility;

import android.util.Log;

/**
 * App log lines under one tag. Null messages are logged as "null".
 */
public class LogHelper {
    private static final String TAG = "DriverApp";

    public static void informationLog(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void debugLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void errorLog(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
