package com.garlevel.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns the liveness screens' NV21 frames into bitmaps and scores them. Frames are turned upright
 * as a front camera at 270 degrees delivers them: upright pixel (x, y) is frame pixel
 * (width - 1 - y, x), so the upright image is as wide as the frame is high.
 */
public class ImageUtil {

    /**
     * Crops clip out of the upright frame and scores its clarity (the spread of the luminance
     * Laplacian). Below minClarity out.score is 0 and out.bitmap is left alone; otherwise both
     * are set.
     */
    public static void byte2BitmapByCheck(LLBitmap out, byte[] data, int width, int height, Rect clip, float minClarity, Bitmap.Config config) {
        // Works on a copy so that intersect does not change the caller's clip.
        Rect r = new Rect(clip);
        // Set first so that every early return reports 0.
        out.score = 0;
        // The upright frame is height wide and width high; for example, a 640x480 frame gives a
        // 480x640 image. The crop needs at least 3x3 pixels so clarity has an interior pixel.
        if (!r.intersect(0, 0, height, width) || r.width() < 3 || r.height() < 3) {
            return;
        }
        // Scores from luminance first. The colour conversion runs only when the score passes.
        float score = clarity(data, width, r);
        if (score >= minClarity) {
            out.bitmap = Bitmap.createBitmap(argb(data, width, height, r), r.width(), r.height(), config);
            out.score = score;
        }
    }

    /**
     * How well bitmap is found in the upright frame, 0 to 1: the best normalized correlation of
     * their small grayscale copies over every placement.
     */
    public static float detectSame(Bitmap bitmap, byte[] data, int width, int height) {
        // k shrinks the frame to about 60 samples wide. For example, a 640x480 frame gives k=8,
        // fw=60, fh=80. Frames under 120 high keep k=1.
        int k = Math.max(1, height / 60);
        int fw = height / k, fh = width / k, bw = bitmap.getWidth() / k, bh = bitmap.getHeight() / k;
        // Gives 0 when the shrunk bitmap is under 2 pixels on a side or larger than the shrunk
        // frame.
        if (bw < 2 || bh < 2 || bw > fw || bh > fh) {
            return 0;
        }
        float[] frame = new float[fw * fh];
        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                // Takes the centre pixel of each k-by-k block, without averaging.
                frame[y * fw + x] = luma(data, width, x * k + k / 2, y * k + k / 2);
            }
        }
        float[] t = new float[bw * bh];
        float mean = 0;
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                int c = bitmap.getPixel(x * k + k / 2, y * k + k / 2);
                // Integer luma weights 77/150/29 out of 256 put it on the scale of the frame's Y
                // bytes. Alpha is ignored.
                t[y * bw + x] = (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
                mean += t[y * bw + x];
            }
        }
        mean /= t.length;
        float best = 0;
        // Tries every placement, costing (fw-bw+1)(fh-bh+1)·bw·bh steps.
        for (int oy = 0; oy + bh <= fh; oy++) {
            for (int ox = 0; ox + bw <= fw; ox++) {
                float fm = 0;
                for (int y = 0; y < bh; y++) {
                    for (int x = 0; x < bw; x++) {
                        fm += frame[(oy + y) * fw + ox + x];
                    }
                }
                fm /= t.length;
                double st = 0, sf = 0, sft = 0;
                for (int y = 0; y < bh; y++) {
                    for (int x = 0; x < bw; x++) {
                        double a = t[y * bw + x] - mean, b = frame[(oy + y) * fw + ox + x] - fm;
                        st += a * a;
                        sf += b * b;
                        sft += a * b;
                    }
                }
                // Flat patches with zero variance are skipped. best starts at 0, so a negative
                // correlation also gives 0.
                if (st > 0 && sf > 0) {
                    best = Math.max(best, (float) (sft / Math.sqrt(st * sf)));
                }
            }
        }
        return best;
    }

    /**
     * The whole upright frame as an ARGB_8888 bitmap.
     */
    public static Bitmap byte2Bitmap(byte[] data, int width, int height) {
        // Width and height are swapped: the bitmap is height wide and width high.
        return Bitmap.createBitmap(argb(data, width, height, new Rect(0, 0, height, width)), height, width, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes bitmap to path as a JPEG.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LLog.i("ImageUtil", "save " + path + " failed: " + e.getMessage());
        }
    }

    private static int luma(byte[] data, int width, int x, int y) {
        // Upright (x, y) reads frame row x, column width-1-y of the Y plane, whose stride is
        // width.
        return data[x * width + width - 1 - y] & 0xff;
    }

    private static float clarity(byte[] data, int width, Rect r) {
        double sum = 0, sq = 0;
        int n = 0;
        for (int y = r.top + 1; y < r.bottom - 1; y++) {
            for (int x = r.left + 1; x < r.right - 1; x++) {
                // A 4-neighbour Laplacian. The loops skip the border so every neighbour lies
                // inside r.
                int lap = luma(data, width, x - 1, y) + luma(data, width, x + 1, y) + luma(data, width, x, y - 1) + luma(data, width, x, y + 1) - 4 * luma(data, width, x, y);
                sum += lap;
                sq += lap * lap;
                n++;
            }
        }
        double mean = sum / n;
        // This is the population standard deviation, sqrt(E[lap²] - mean²). n is at least 1
        // because of the 3x3 check.
        return (float) Math.sqrt(sq / n - mean * mean);
    }

    private static int[] argb(byte[] data, int width, int height, Rect r) {
        int[] pixels = new int[r.width() * r.height()];
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int sx = width - 1 - y, sy = x;
                int yy = data[sy * width + sx] & 0xff;
                // In NV21 the VU plane follows the width*height Y bytes, with one V,U pair per 2x2
                // block. sx & ~1 picks the pair's even column.
                int uv = width * height + (sy / 2) * width + (sx & ~1);
                int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
                // Full-range BT.601 YUV to RGB, clamped to 0..255.
                int red = clamp(yy + 1.402f * v), green = clamp(yy - 0.344f * u - 0.714f * v), blue = clamp(yy + 1.772f * u);
                pixels[(y - r.top) * r.width() + x - r.left] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return pixels;
    }

    private static int clamp(float c) {
        // Truncates, so 254.9 gives 254.
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }
}
