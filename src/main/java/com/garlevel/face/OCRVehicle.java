/*
 * Binds to the native "garlevel_face" library with the same Java surface as OCRDrive: callbacks
 * carrying a type, a card bitmap and a face bitmap, plus a setType mode switch. init looks up
 * three raw resources by name, passes them to FileUtil, and then gives native init paths under the
 * app-private ll_model directory. Detection runs through cardDet or getFrame with an optional ROI,
 * and release and releaseRoi free native resources.
 */
package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;

public class OCRVehicle {

    static {
        System.loadLibrary("garlevel_face");
    }

    /**
     * Stays null until set. In that case detSuccess answers true and detSuccessScore does nothing.
     */
    private OcrDetListener ocrDetListener;

    public interface OcrDetListener {
        boolean detSuccess(int type, Bitmap cardBmp, Bitmap faceBaseBmp, float faceAngleX, float faceAngleY, float faceAngleZ);

        void detSuccessScore(float faceScore, float faceAngleZ, float faceAngleY);
    }

    public void setOcrDetListener(OcrDetListener ocrDetListener) {
        this.ocrDetListener = ocrDetListener;
    }

    /**
     * Logs both bitmap dimensions, with null shown as 0*0, and returns whatever the listener
     * decides, defaulting to true.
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
     * Keeps the listener's order of score, Z angle, Y angle, which is not the X, Y, Z order used
     * by detSuccess.
     */
    void detSuccessScore(float faceScore, float faceAngleZ, float faceAngleY) {
        if (ocrDetListener != null) {
            ocrDetListener.detSuccessScore(faceScore, faceAngleZ, faceAngleY);
        }
    }

    public native void getFrame(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int orientation, Rect rectRoi); //开始识别

    public native void setRoi(int x, int y, int width, int height);//设置roi

    public void init(Context appContext) {
        // Any name without a raw resource resolves to 0 through getIdentifier before FileUtil sees
        // it.
        FileUtil.getRawFilePath(appContext, appContext.getResources().getIdentifier("lbpcascade_frontalface", "raw", appContext.getPackageName()), appContext.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", appContext.getPackageName()), appContext.getResources().getIdentifier("lab", "raw", appContext.getPackageName()));
        File dir = appContext.getDir("ll_model", Context.MODE_PRIVATE);
        // Uses fixed file names in ll_model, and passes the folder path with a trailing slash as
        // the config location.
        init(dir.getPath() + "/haarcascade_frontalface_alt2.xml", dir.getPath() + "/lbpcascade_frontalface.xml", dir.getPath() + "/");
    }

    private native void init(String haarPath, String lbpPath, String lbpCfgFolder);//初始化

    public native void releaseRoi();//释放roi

    public native void release(); // 释放

    public boolean cardDet(byte[] data, int srcWidth, int srcHeight, DetectionInfo info, float rate) {
        // Fills in ARGB_8888 as the bitmap format.
        return cardDet(data, srcWidth, srcHeight, info, rate, Bitmap.Config.ARGB_8888);
    }

    public native boolean cardDet(byte[] data, int srcWidth, int srcHeight, DetectionInfo info, float rate, Bitmap.Config config);

    public native void setType(int type);// 设置模式
}
