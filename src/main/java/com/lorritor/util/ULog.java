/*
 * Writes info and error lines to the Android log, under the tag "lorritor" unless a tag is given.
 */
package com.lorritor.util;

import android.util.Log;

/**
 * The library's log.
 */
public class ULog {
    private static final String TAG = "lorritor";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
