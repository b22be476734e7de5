package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Finds a face in a still photo (the portrait on a card photo) with the native detector.
 */
public class FaceUtil {

    static {
        System.loadLibrary("garlevel_face");
    }

    /**
     * Copies the raw models into ll_model.
     */
    public static void init(Context context) {
        FileUtil.getRawFilePath(context, context.getResources().getIdentifier("lbpcascade_frontalface", "raw", context.getPackageName()), context.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", context.getPackageName()), context.getResources().getIdentifier("lab", "raw", context.getPackageName()));
    }

    public static Bitmap findFaceInBitmap(Bitmap bitmap, Rect area) {
        // Without a turn, area is in the bitmap's own pixels.
        return findFaceInBitmap(bitmap, 0, area);
    }

    /**
     * Turns bitmap clockwise by degrees (a multiple of 90), then looks for a face inside area of
     * the turned image. Returns the face with a margin around it, or null.
     */
    public static Bitmap findFaceInBitmap(Bitmap bitmap, int degrees, Rect area) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        // Reduces degrees to 0 to 3 quarter turns, negatives included. For example, -90 gives 3
        // and 450 gives 1. A value that is not a multiple of 90 is cut down to one, so 100 gives
        // 1.
        int turns = ((degrees / 90) % 4 + 4) % 4;
        int[] pixels = src;
        for (int t = 0; t < turns; t++) {
            pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // This is a clockwise turn: source (x, y) goes to row x, column h-1-y of an
                    // image h wide. For example, with w=4 and h=2, source (0,0) lands at (1,0).
                    pixels[x * h + h - 1 - y] = src[y * w + x];
                }
            }
            // Each turn reads the previous turn's output and swaps w and h. After the loop they
            // are the turned image's size, which area refers to.
            src = pixels;
            int s = w;
            w = h;
            h = s;
        }
        int[] box = findFace(pixels, w, h, area.left, area.top, area.right, area.bottom);
        if (box == null) {
            return null;
        }
        // box must lie within the turned w by h image, because each row copy takes bw pixels from
        // it.
        int bw = box[2] - box[0], bh = box[3] - box[1];
        int[] face = new int[bw * bh];
        for (int y = 0; y < bh; y++) {
            System.arraycopy(pixels, (box[1] + y) * w + box[0], face, y * bw, bw);
        }
        return Bitmap.createBitmap(face, bw, bh, Bitmap.Config.ARGB_8888);
    }

    /**
     * The box (left, top, right, bottom) of the face inside the given area, margin included, or
     * null.
     */
    private static native int[] findFace(int[] argb, int width, int height, int left, int top, int right, int bottom);
}
