/*
 * Wraps the native "garlevel_face" library, which is loaded once when the class initialises. It
 * can run card detection on raw frames, with an optional region of interest. init resolves three
 * raw resources by name, passes them to FileUtil, then hands native init paths inside the
 * app-private ll_model directory. Detection results return through detSuccess and detSuccessScore,
 * which forward to whichever listener is registered.
 */
package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;

public class OCRBank {

    static {
        System.loadLibrary("garlevel_face");
    }

    /**
     * Null until setOcrDetListener is called. While it is null, detSuccess returns true and
     * detSuccessScore does nothing.
     */
    private OcrDetListener ocrDetListener;

    public interface OcrDetListener {
        boolean detSuccess(Bitmap cardBitmap, float angleX, float angleY, float angleZ);

        void detSuccessScore(float blur, float angleZ, float angleY);
    }

    public void setOcrDetListener(OcrDetListener ocrDetListener) {
        this.ocrDetListener = ocrDetListener;
    }

    /**
     * A null bitmap is logged as 0*0 rather than throwing. The method returns the listener's
     * answer, or true when there is no listener.
     */
    boolean detSuccess(Bitmap cardBitmap, float angleX, float angleY, float angleZ) {
        LLog.i("OCR", "detSuccess  cardBitmap size=" + (cardBitmap == null ? 0 : cardBitmap.getWidth()) + "*" + (cardBitmap == null ? 0 : cardBitmap.getHeight()));
        if (ocrDetListener != null) {
            return ocrDetListener.detSuccess(cardBitmap, angleX, angleY, angleZ);
        }
        return true;
    }

    /**
     * Passes angleZ before angleY, the same order the listener interface declares, which differs
     * from the X, Y, Z order in detSuccess.
     */
    void detSuccessScore(float blur, float angleZ, float angleY) {
        if (ocrDetListener != null) {
            ocrDetListener.detSuccessScore(blur, angleZ, angleY);
        }
    }

    public native void getFrame(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int orientation, Rect rectRoi); //开始识别

    public native void setRoi(int x, int y, int width, int height);//设置roi

    public void init(Context appContext) {
        // getIdentifier returns 0 for any of these names that has no raw resource, and that 0 is
        // passed on as is.
        FileUtil.getRawFilePath(appContext, appContext.getResources().getIdentifier("lbpcascade_frontalface", "raw", appContext.getPackageName()), appContext.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", appContext.getPackageName()), appContext.getResources().getIdentifier("lab", "raw", appContext.getPackageName()));
        File dir = appContext.getDir("ll_model", Context.MODE_PRIVATE);
        // Passes the two cascade XML paths plus the directory itself with a trailing slash as the
        // config folder, so files with exactly these names must exist in ll_model.
        init(dir.getPath() + "/haarcascade_frontalface_alt2.xml", dir.getPath() + "/lbpcascade_frontalface.xml", dir.getPath() + "/");
    }

    private native void init(String haarPath, String lbpPath, String lbpCfgFolder);//初始化

    public native void releaseRoi();//释放roi

    public native void release(); // 释放

    public boolean cardDet(byte[] data, int srcWidth, int srcHeight, DetectionInfo info, float rate) {
        // Defaults the output bitmap format to ARGB_8888.
        return cardDet(data, srcWidth, srcHeight, info, rate, Bitmap.Config.ARGB_8888);
    }

    public native boolean cardDet(byte[] data, int srcWidth, int srcHeight, DetectionInfo info, float rate, Bitmap.Config config);
}
