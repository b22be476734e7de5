package com.garlevel.face;

import android.graphics.Bitmap;

/**
 * What the card detectors found in the last frame. cardDet/cardEdgeDetect fill the fields by name
 * from native code; the screens keep the captured bitmaps here.
 */
public class DetectionInfo {
    /**
     * Native code sets each edge on its own. detected() needs all four, so a card with three edges
     * found does not count.
     */
    public boolean topEdge, bottomEdge, leftEdge, rightEdge;
    public boolean isNeedFocus;
    /** 1 normal, -1 too dark. */
    public int lightType;
    /** 0 front, 1 back: the side set with setType. */
    public int cardType;
    public float focusScore, brightScore, exposure;
    public boolean isHasFront, isHasBack;
    public Bitmap frontBitmap, backBitmap, frontFaceBitmap;

    /**
     * True when all four edges of the card were found.
     */
    public boolean detected() {
        return topEdge && bottomEdge && leftEdge && rightEdge;
    }
}
