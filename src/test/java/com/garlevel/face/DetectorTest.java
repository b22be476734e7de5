package com.garlevel.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ImageUtil's choice and comparison of the best photo as the liveness screen calls them, on NV21
 * frames of a 640x480 preview drawn here upright (480 wide, 640 high) and turned as the camera
 * delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorTest {
    /**
     * The sides of the camera frame; an upright image is H wide and W high.
     */
    static final int W = 640, H = 480;

    @Test
    public void bestPhotoScoredAndCompared() {
        byte[] data = frame(face(240), true);
        LLBitmap best = new LLBitmap();
        // The face rect is in upright coordinates; its width, 380 − 100 = 280, is the expected
        // width of the chosen bitmap.
        ImageUtil.byte2BitmapByCheck(best, data, W, H, new Rect(100, 90, 380, 550), 10f, Bitmap.Config.ARGB_8888);
        assertTrue(best.score >= 15);
        assertEquals(280, best.bitmap.getWidth());
        // Against the frame it came from, the similarity must be at least 0.9; against a card
        // frame it must be below that.
        assertTrue(ImageUtil.detectSame(best.bitmap, data, W, H) >= 0.9f);
        assertTrue(ImageUtil.detectSame(best.bitmap, frame(card(), true), W, H) < 0.9f);
    }

    /** A 400x253 card (220) with a dark portrait (60) on its right, on a dark background (40). */
    static int[] card() {
        int[] up = new int[H * W];
        Arrays.fill(up, 40);
        // The card is 440 − 40 = 400 wide and 353 − 100 = 253 high.
        fill(up, 40, 100, 440, 353, 220);
        fill(up, 340, 150, 420, 250, 60);
        return up;
    }

    /** A 200x260 bright oval face centred at (cx, 320) with dark eyes and mouth, background 50. */
    static int[] face(int cx) {
        int[] up = new int[H * W];
        for (int y = 0; y < W; y++) {
            for (int x = 0; x < H; x++) {
                double dx = (x - cx) / 100.0, dy = (y - 320) / 130.0;
                // The upright image is H = 480 wide, so a pixel's index is y * H + x.
                up[y * H + x] = dx * dx + dy * dy <= 1 ? 200 : 50;
            }
        }
        fill(up, cx - 50, 280, cx - 20, 295, 30);
        fill(up, cx + 20, 280, cx + 50, 295, 30);
        fill(up, cx - 35, 380, cx + 35, 395, 60);
        return up;
    }

    static void fill(int[] up, int x0, int y0, int x1, int y1, int v) {
        for (int y = y0; y < y1; y++) {
            Arrays.fill(up, y * H + x0, y * H + x1, v);
        }
    }

    /** NV21 of an upright luminance image, turned as a back camera at 90 or a front one at 270 gives it. */
    static byte[] frame(int[] up, boolean front) {
        // NV21 is W*H luminance bytes then W*H/2 chroma bytes, 460800 in all; chroma 128 leaves
        // the frame grey.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        for (int y = 0; y < W; y++) {
            for (int x = 0; x < H; x++) {
                // Front: upright (x, y) goes to (W−1−y, x), so upright (0, 0) lands at (639, 0);
                // back: to (y, H−1−x).
                int sx = front ? W - 1 - y : y, sy = front ? x : H - 1 - x;
                nv21[sy * W + sx] = (byte) up[y * H + x];
            }
        }
        return nv21;
    }
}
