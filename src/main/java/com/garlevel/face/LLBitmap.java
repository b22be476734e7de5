package com.garlevel.face;

import android.graphics.Bitmap;

/**
 * A bitmap with its clarity score, filled by ImageUtil.byte2BitmapByCheck and FaceAr.lipDetect.
 */
public class LLBitmap {
    public Bitmap bitmap;
    /**
     * With byte2BitmapByCheck, a score of 0 means the crop was empty or below minClarity, and
     * bitmap keeps its earlier value.
     */
    public float score;
}
