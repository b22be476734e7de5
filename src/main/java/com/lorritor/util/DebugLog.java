package com.lorritor.util;

/**
 * Debug log of the screens.
 */
public class DebugLog {
    /**
     * Logs at error level under the tag "debug" through ULog.
     */
    public static void e(String msg) {
        ULog.e("debug", msg);
    }
}
