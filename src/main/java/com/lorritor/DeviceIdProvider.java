package com.lorritor;

import android.os.Build;

import java.util.UUID;

/**
 * Fingerprint values of fp_info. No fingerprint service is bundled, so the access key is empty
 * and the device id is a random id made once per process.
 */
public class DeviceIdProvider {
    /**
     * Made once per process: every caller gets the same id until the process restarts.
     */
    private static final String deviceId = UUID.randomUUID().toString();

    public static String getAccessKey() {
        return "";
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getFpMsgPrefix() {
        return Build.BRAND;
    }

    public static String getFpMsgSuffix() {
        return Build.VERSION.RELEASE;
    }
}
