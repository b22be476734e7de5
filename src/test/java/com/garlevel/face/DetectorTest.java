package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.lorritor.util.FVSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The detector as the screens call it, on NV21 frames of a 640x480 preview drawn here upright
 * (480 wide, 640 high) and turned as the camera delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorTest {
    static final int W = 640, H = 480;

    @Test
    public void cardFoundCroppedWithItsSide() {
        Context context = RuntimeEnvironment.getApplication();
        OCRDrive sdk = new OCRDrive();
        List<Object[]> got = new ArrayList<>();
        sdk.init(context);
        assertTrue(new File(context.getDir("ll_model", Context.MODE_PRIVATE), "lbpcascade_frontalface.xml").exists());
        sdk.setOcrDetListener(new OCRDrive.OcrDetListener() {
            @Override
            public boolean detSuccess(int type, Bitmap cardBmp, Bitmap faceBmp, float x, float y, float z) {
                got.add(new Object[]{type, cardBmp, faceBmp});
                return true;
            }

            @Override
            public void detSuccessScore(float faceScore, float z, float y) {
            }
        });
        sdk.setRoi(0, H / 10, H, H * 3 / 4);
        DetectionInfo info = new DetectionInfo();

        assertFalse(sdk.cardDet(frame(new int[H * W], false), W, H, info, 29.5f));
        assertFalse(info.detected());

        int[] up = card();
        sdk.setType(0);
        assertTrue(sdk.cardDet(frame(up, false), W, H, info, 29.5f));
        assertTrue(info.detected());
        assertEquals(1, info.lightType);
        assertEquals(0, info.cardType);
        assertEquals(1, got.size());
        Bitmap crop = (Bitmap) got.get(0)[1], face = (Bitmap) got.get(0)[2];
        assertEquals(400, crop.getWidth(), 6);
        assertEquals(253, crop.getHeight(), 6);
        // the dark portrait lies in the right part of the crop, which is bright elsewhere
        assertTrue(Color.red(crop.getPixel(330, 100)) < 90 && Color.red(crop.getPixel(60, 100)) > 200);
        assertTrue(face.getWidth() < 120 && face.getHeight() < 140);

        sdk.setType(1);
        sdk.cardDet(frame(up, false), W, H, info, 29.5f);
        assertEquals(1, info.cardType);
        assertEquals(1, got.get(1)[0]);

        // a soft outline is found but asks for focus and gives no capture
        assertTrue(sdk.cardDet(frame(blur(up), false), W, H, info, 29.5f));
        assertTrue(info.isNeedFocus);
        assertEquals(2, got.size());
    }

    @Test
    public void faceFoundAndActionDoneWhenItMoves() {
        List<String> events = new ArrayList<>();
        FaceAr sdk = new FaceAr();
        sdk.init(RuntimeEnvironment.getApplication(), new FaceAr.FaceChangeListener() {
            @Override
            public void onDetFace(boolean hasFace) {
                events.add("det " + hasFace);
            }

            @Override
            public void onLoseFace() {
                events.add("lost");
            }
        }, new Rect(0, 80, H, 560));
        sdk.setType(FVSdk.FVLivingType.FVLivingFaceToLeft.valueOf());
        FaceInfo info = new FaceInfo();

        assertEquals(0, sdk.faceDet(frame(face(240), true), W, H, info, true));
        assertTrue(info.hasFace && info.isFaceToScreen);
        assertEquals(1, info.faceCount);
        assertEquals(260, info.faceSize, 8);
        assertEquals(240 - 130, info.faceX, 8);
        assertEquals(0, sdk.faceDet(frame(face(270), true), W, H, info, true));
        assertEquals(1, sdk.faceDet(frame(face(180), true), W, H, info, true));
        sdk.faceDet(frame(new int[H * W], true), W, H, info, true);
        assertFalse(info.hasFace);
        assertEquals(Arrays.asList("det true", "det false", "lost"), events);
    }

    @Test
    public void bestPhotoScoredAndCompared() {
        byte[] data = frame(face(240), true);
        LLBitmap best = new LLBitmap();
        ImageUtil.byte2BitmapByCheck(best, data, W, H, new Rect(100, 90, 380, 550), 10f, Bitmap.Config.ARGB_8888);
        assertTrue(best.score >= 15);
        assertEquals(280, best.bitmap.getWidth());
        assertTrue(ImageUtil.detectSame(best.bitmap, data, W, H) >= 0.9f);
        assertTrue(ImageUtil.detectSame(best.bitmap, frame(card(), true), W, H) < 0.9f);
    }

    /** A 400x253 card (220) with a dark portrait (60) on its right, on a dark background (40). */
    static int[] card() {
        int[] up = new int[H * W];
        Arrays.fill(up, 40);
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

    /** A 9x9 box blur, one direction at a time. */
    static int[] blur(int[] up) {
        for (int pass = 0; pass < 2; pass++) {
            int[] out = up.clone();
            int d = pass == 0 ? 1 : H;
            for (int i = 4 * H; i < up.length - 4 * H; i++) {
                int s = 0;
                for (int k = -4; k <= 4; k++) {
                    s += up[i + k * d];
                }
                out[i] = s / 9;
            }
            up = out;
        }
        return up;
    }

    /** NV21 of an upright luminance image, turned as a back camera at 90 or a front one at 270 gives it. */
    static byte[] frame(int[] up, boolean front) {
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        for (int y = 0; y < W; y++) {
            for (int x = 0; x < H; x++) {
                int sx = front ? W - 1 - y : y, sy = front ? x : H - 1 - x;
                nv21[sy * W + sx] = (byte) up[y * H + x];
            }
        }
        return nv21;
    }
}
