package com.dorrevik.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log for the SDK's log lines.
 */
public class LogUtil {

    /**
     * No level or build check: every call reaches logcat.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
