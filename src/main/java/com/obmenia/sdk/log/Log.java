package com.obmenia.sdk.log;

/**
 * The SDK's log: every message goes to android.util.Log under one tag.
 */
public class Log {
    private static final String TAG = "ObmeniaSdk";

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
