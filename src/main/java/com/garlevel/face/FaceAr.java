package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;

/**
 * Java side of the native face and action detector used by the liveness screens. Native code
 * calls back into the package-private onDetFace and onLoseFace. Coordinates are those of the
 * upright frame (see FaceInfo).
 */
public class FaceAr {

    static {
        // FaceUtil and OCR load the same library. Loading an already loaded library again has no
        // effect.
        System.loadLibrary("garlevel_face");
    }

    private FaceChangeListener faceChangeListener;

    public interface FaceChangeListener {
        void onDetFace(boolean hasFace);

        void onLoseFace();
    }

    /**
     * Called from native code. Events are dropped until init sets a listener.
     */
    void onDetFace(boolean hasFace) {
        if (faceChangeListener != null) {
            faceChangeListener.onDetFace(hasFace);
        }
    }

    void onLoseFace() {
        if (faceChangeListener != null) {
            faceChangeListener.onLoseFace();
        }
    }

    /**
     * Copies the raw models and initializes native code; faces are looked for inside clip.
     */
    public void init(Context context, FaceChangeListener listener, Rect clip) {
        faceChangeListener = listener;
        // The models are copied again on every init, overwriting earlier copies, before native
        // init reads them below.
        FileUtil.getRawFilePath(context, context.getResources().getIdentifier("lbpcascade_frontalface", "raw", context.getPackageName()), context.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", context.getPackageName()), context.getResources().getIdentifier("lab", "raw", context.getPackageName()));
        File dir = context.getDir("ll_model", Context.MODE_PRIVATE);
        // These file names must match the raw resources' own file names, because FileUtil copies
        // each one under that name. The folder is passed with a trailing slash.
        init(dir.getPath() + "/haarcascade_frontalface_alt2.xml", dir.getPath() + "/lbpcascade_frontalface.xml", dir.getPath() + "/", clip.left, clip.top, clip.right, clip.bottom);
    }

    private native void init(String haarPath, String lbpPath, String lbpCfgFolder, int clipLeft, int clipTop, int clipRight, int clipBottom);

    /**
     * Sets the action to check: an FVSdk.FVLivingType code.
     */
    public native void setType(int type);

    /**
     * Finds the face and fills info. Returns 1 when the action set with setType is done (checked
     * only when simpleDetect is true), else 0.
     */
    public native int faceDet(byte[] data, int width, int height, FaceInfo info, boolean simpleDetect);

    /**
     * 1 when the mouth of the last face differs from the one seen first after setType, else 0.
     */
    public native int detectFaceSmile();

    /**
     * 1 when the mouth of the last face moved since the last lip frame; the face is then put into
     * out.bitmap as a new bitmap.
     */
    public native int lipDetect(LLBitmap out, Bitmap.Config config);

    /**
     * Writes the last frame (NV21) to path + ".nv21".
     */
    public native void saveVideo(String path);

    public native void release();
}
