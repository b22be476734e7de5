/*
 * Binds to the same native "garlevel_face" library as OCRBank, but its callbacks deliver both a
 * card bitmap and a face bitmap together with an integer type. setType selects a mode in the
 * native side. init places the model resources via FileUtil and then passes paths under the
 * private ll_model directory to the native init. Frames go through cardDet or getFrame, and
 * releaseRoi and release free the native state.
 */
package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;

public class OCRDrive {
    /**
     * When no listener is set, detSuccess reports true and score updates are dropped.
     */
    private OcrDetListener ocrDetListener;

    static {
        System.loadLibrary("garlevel_face");
    }

    public interface OcrDetListener {
        boolean detSuccess(int type, Bitmap cardBmp, Bitmap faceBaseBmp, float faceAngleX, float faceAngleY, float faceAngleZ);

        void detSuccessScore(float faceScore, float faceAngleZ, float faceAngleY);
    }

    public void setOcrDetListener(OcrDetListener ocrDetListener) {
        this.ocrDetListener = ocrDetListener;
    }

    /**
     * Logs both bitmap sizes, treating null as 0*0, then returns the listener's result, or true
     * without a listener. The type value is forwarded unchanged.
     */
    boolean detSuccess(int type, Bitmap cardBmp, Bitmap faceBaseBmp, float faceAngleX, float faceAngleY, float faceAngleZ) {
        LLog.i("OCR", "detSuccess  cardBitmap size=" + (cardBmp == null ? 0 : cardBmp.getWidth()) + "*" + (cardBmp == null ? 0 : cardBmp.getHeight())
                + "   faceBitmap size=" + (faceBaseBmp == null ? 0 : faceBaseBmp.getWidth()) + "*" + (faceBaseBmp == null ? 0 : faceBaseBmp.getHeight()));
        if (ocrDetListener != null) {
            return ocrDetListener.detSuccess(type, cardBmp, faceBaseBmp, faceAngleX, faceAngleY, faceAngleZ);
        }
        return true;
    }

    /**
     * The argument order is score, Z angle, Y angle, matching this listener interface, not the X,
     * Y, Z order of detSuccess.
     */
    void detSuccessScore(float faceScore, float faceAngleZ, float faceAngleY) {
        if (ocrDetListener != null) {
            ocrDetListener.detSuccessScore(faceScore, faceAngleZ, faceAngleY);
        }
    }

    public native void getFrame(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int orientation, Rect rectRoi); //开始识别

    public native void setType(int type);// 设置模式

    public native void setRoi(int x, int y, int width, int height);//设置roi

    public void init(Context appContext) {
        // getIdentifier yields 0 when a raw resource of that name is absent, and the 0 is passed
        // to FileUtil unchecked.
        FileUtil.getRawFilePath(appContext, appContext.getResources().getIdentifier("lbpcascade_frontalface", "raw", appContext.getPackageName()), appContext.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", appContext.getPackageName()), appContext.getResources().getIdentifier("lab", "raw", appContext.getPackageName()));
        File dir = appContext.getDir("ll_model", Context.MODE_PRIVATE);
        // The third argument is the directory path ending in "/", so the native side receives a
        // folder, not a file.
        init(dir.getPath() + "/haarcascade_frontalface_alt2.xml", dir.getPath() + "/lbpcascade_frontalface.xml", dir.getPath() + "/");
    }

    private native void init(String haarPath, String lbpPath, String lbpCfgFolder);//初始化

    public native void releaseRoi();//释放roi

    public native void release(); // 释放

    public boolean cardDet(byte[] data, int srcWidth, int srcHeight, DetectionInfo info, float rate) {
        // Same as the six-argument form, with ARGB_8888 as the bitmap format.
        return cardDet(data, srcWidth, srcHeight, info, rate, Bitmap.Config.ARGB_8888);
    }

    public native boolean cardDet(byte[] data, int srcWidth, int srcHeight, DetectionInfo info, float rate, Bitmap.Config config);
}
