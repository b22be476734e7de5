package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Java side of the native ID card detector. cardEdgeDetect looks for the card in each frame and,
 * when it takes a capture, native code calls back into the package-private detSuccess and
 * detSuccessScore.
 */
public class OCR {

    static {
        // FaceAr and FaceUtil load the same library. Loading it again has no effect.
        System.loadLibrary("garlevel_face");
    }

    private OcrDetListener ocrDetListener;

    public interface OcrDetListener {
        /**
         * The boolean goes back to native code. With no listener it is true.
         */
        boolean detSuccess(int cardType, Bitmap frontBitmap, Bitmap frontFaceBitmap, float focusScore, float brightScore, float exposure);

        void detSuccessScore(float focusScore, float brightScore, float exposure);

        boolean detectSuccess(Bitmap card, Bitmap cardView, Bitmap cardPortrait, CardInfo cardInfo);
    }

    public void setOcrDetListener(OcrDetListener ocrDetListener) {
        this.ocrDetListener = ocrDetListener;
    }

    /**
     * Called from native code; returns true when no listener is set.
     */
    boolean detSuccess(int cardType, Bitmap frontBitmap, Bitmap frontFaceBitmap, float focusScore, float brightScore, float exposure) {
        // Logs 0*0 when native code passes no bitmap.
        LLog.i("OCR", "detSuccess  cardBitmap size=" + (frontBitmap == null ? 0 : frontBitmap.getWidth()) + "*" + (frontBitmap == null ? 0 : frontBitmap.getHeight()));
        if (ocrDetListener != null) {
            return ocrDetListener.detSuccess(cardType, frontBitmap, frontFaceBitmap, focusScore, brightScore, exposure);
        }
        return true;
    }

    /**
     * Score reports are dropped while no listener is set.
     */
    void detSuccessScore(float focusScore, float brightScore, float exposure) {
        if (ocrDetListener != null) {
            ocrDetListener.detSuccessScore(focusScore, brightScore, exposure);
        }
    }

    /**
     * Copies the raw models, then initializes native code with their paths in ll_model.
     */
    public void init(Context appContext) {
        // Copies the models first, because native init reads them from ll_model. This is the same
        // layout as FaceAr.init.
        FileUtil.getRawFilePath(appContext, appContext.getResources().getIdentifier("lbpcascade_frontalface", "raw", appContext.getPackageName()), appContext.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", appContext.getPackageName()), appContext.getResources().getIdentifier("lab", "raw", appContext.getPackageName()));
        File dir = appContext.getDir("ll_model", Context.MODE_PRIVATE);
        // These names must match the raw resources' file names as FileUtil copies them.
        init(dir.getPath() + "/haarcascade_frontalface_alt2.xml", dir.getPath() + "/lbpcascade_frontalface.xml", dir.getPath() + "/");
    }

    private native void init(String haarPath, String lbpPath, String lbpCfgFolder);

    public native void setType(int type);// 0 正面, 1 反面

    public native void setRoi(int x, int y, int width, int height);

    /**
     * Returns 1 when the card is found in the frame, else 0; fills info.
     */
    public native int cardEdgeDetect(byte[] data, int srcWidth, int srcHeight, DetectionInfo info, float minFocusScore, int level);

    /**
     * Classifies the card of the last frame: 0 none, 1 card, 2 over-exposed.
     */
    public native int cardDetect(Bitmap.Config config);

    public native void clearCache();

    public native void release();
}
