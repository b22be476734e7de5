package com.lorritor.api;

import android.graphics.Bitmap;

/**
 * Gets the photo taken by hand, or null when none was taken.
 */
public interface OnCameraPortraitCallback {
    /**
     * Called just before the camera screen finishes, with null for a cancel or a failure.
     */
    void callBack(Bitmap bitmap);
}
