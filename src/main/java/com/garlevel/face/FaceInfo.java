package com.garlevel.face;

/**
 * The face FaceAr.faceDet found in the last frame, in the upright frame's pixels (the frame turned
 * as a front camera at 270 degrees delivers it: as wide as the preview is high). The screens write
 * the timing fields and errorString.
 */
public class FaceInfo {
    public float cameraTime;
    public float frameTime;
    /**
     * These are in upright pixels, so faceX can run up to the preview's height.
     */
    public int faceX, faceY, faceSize;
    public int faceCount;
    public boolean hasFace;
    public boolean isFaceToScreen;
    public String errorString;
}
