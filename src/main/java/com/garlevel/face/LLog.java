package com.garlevel.face;

import android.util.Log;

/**
 * The detector's log: lines go to logcat and are kept in memory until clearLogCache.
 */
public class LLog {
    /**
     * Grows until clearLogCache. Its own lock lets any thread log.
     */
    private static final StringBuilder cache = new StringBuilder();

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        synchronized (cache) {
            cache.append(tag).append(": ").append(msg).append('\n');
        }
    }

    public static void clearLogCache() {
        synchronized (cache) {
            cache.setLength(0);
        }
    }
}
