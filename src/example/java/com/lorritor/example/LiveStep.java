package com.lorritor.example;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.LivingComponent;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.FVSdk;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * live:face image[,action...]: the liveness step (op 2) with the actions named (blink, shake,
 * left, right, smile), or without names the screen's own three. The device is the front camera,
 * giving frames of the face image held before a dark background. The person ticks the agreement,
 * taps Start and, a few frames after each prompt shows, does what it asks in the way the detector
 * stand-in looks at a face (the bright part of the image): a blink turns the eye band of the face
 * to skin, a smile puts light teeth in its mouth band, left and right move the face by 0.3 of its
 * height that way, a shake moves it both ways in turn. Each new prompt is printed.
 */
class LiveStep implements ExampleApp.Step {
    private static final int W = 640, H = 480, FACE_HEIGHT = 300;
    /**
     * Order must match FVSdk.FVLivingType.values(), since a name's index picks the type.
     */
    private static final List<String> NAMES = Arrays.asList("blink", "shake", "left", "right", "smile");
    /**
     * Keyed by image and pose, so each face pose is built once.
     */
    private final Map<String, byte[]> frames = new HashMap<>();
    private String prompt = "";
    /**
     * Counts calls since the prompt last changed.
     */
    private int seen;

    @Override
    public AuthComponent build(String[] args) {
        ArrayList<FVSdk.FVLivingType> types = new ArrayList<>();
        // args[0] is the face image, and actions start at index 1.
        for (int i = 1; i < args.length; i++) {
            if (!NAMES.contains(args[i])) {
                throw new IllegalArgumentException("unknown action " + args[i] + ", known: " + NAMES);
            }
            types.add(FVSdk.FVLivingType.values()[NAMES.indexOf(args[i])]);
        }
        // Without actions the component keeps its own set. Otherwise it gets the list and its
        // size.
        return types.isEmpty() ? new LivingComponent() : new LivingComponent().setLivingTypeArray(types, types.size());
    }

    @Override
    public void play(SuperActivity host, Fragment screen, String[] args) throws Exception {
        View view = screen.getView();
        ExampleApp.showSurface(ReflectionHelpers.getField(screen, "surfaceView"));
        CheckBox agree = view.findViewById(R.id.udcredit_agree_check_box_top);
        View start = view.findViewById(R.id.udcredit_tv_start_live);
        // Start is tapped only on a call after the agreement is ticked.
        if (agree.isShown() && !agree.isChecked()) {
            agree.performClick();
        } else if (start.isShown() && start.isEnabled()) {
            start.performClick();
        }
        TextView tip = view.findViewById(R.id.udcredit_tv_identify_live);
        // The tip counts only while its layout shows. Otherwise it is empty, and the next prompt
        // restarts seen.
        String now = view.findViewById(R.id.udcredit_layout_tip_live).isShown() ? tip.getText().toString() : "";
        if (!now.equals(prompt)) {
            prompt = now;
            seen = 0;
            if (!now.isEmpty()) {
                System.out.println("screen shows: " + now);
            }
        }
        // The first three calls after a prompt give the plain face. For shake, seen is already
        // incremented (4, 5, 6, 7…), so frames go left, left, right, right. An unknown prompt
        // gives the plain face.
        String pose = seen++ < 3 ? "" : prompt.equals(host.getString(R.string.super_face_blink)) ? "blink"
                : prompt.equals(host.getString(R.string.super_face_smile)) ? "smile"
                : prompt.equals(host.getString(R.string.super_face_left)) ? "left"
                : prompt.equals(host.getString(R.string.super_face_right)) ? "right"
                : prompt.equals(host.getString(R.string.super_shake)) ? (seen % 4 < 2 ? "left" : "right") : "";
        Camera camera = ReflectionHelpers.getField(screen, "mCamera");
        if (camera != null) {
            shadowOf(camera).invokePreviewCallback(frames.computeIfAbsent(args[0] + ":" + pose, key -> frame(args[0], pose)));
            // the detector takes each frame before the next comes
            Thread.sleep(30);
        }
    }

    /**
     * NV21 of the face image, FACE_HEIGHT px high and centred on a dark background (moved for
     * left and right, changed for blink and smile), upright as a front camera at 270 degrees
     * gives it: upright (x, y) is frame (W - 1 - y, x).
     */
    static byte[] frame(String image, String pose) {
        Bitmap source = BitmapFactory.decodeFile(image);
        int fw = FACE_HEIGHT * source.getWidth() / source.getHeight();
        // The copy is mutable, so fill can set pixels on it.
        Bitmap face = Bitmap.createScaledBitmap(source, fw, FACE_HEIGHT, true).copy(Bitmap.Config.ARGB_8888, true);
        // the face is where the image is brighter than its mean, as the detector sees it
        long sum = 0;
        for (int y = 0; y < FACE_HEIGHT; y++) {
            for (int x = 0; x < fw; x++) {
                sum += luma(face.getPixel(x, y));
            }
        }
        int x0 = fw, y0 = FACE_HEIGHT, x1 = 0, y1 = 0;
        for (int y = 0; y < FACE_HEIGHT; y++) {
            for (int x = 0; x < fw; x++) {
                if (luma(face.getPixel(x, y)) * (long) fw * FACE_HEIGHT > sum) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x + 1);
                    y1 = Math.max(y1, y + 1);
                }
            }
        }
        int bw = x1 - x0, bh = y1 - y0;
        if (pose.equals("blink")) {
            // Skin is taken at a quarter of the width and 55% of the height, below the eye band at
            // 25% to 45%.
            int skin = face.getPixel(x0 + bw / 4, y0 + bh * 55 / 100);
            fill(face, x0 + bw * 15 / 100, y0 + bh * 25 / 100, x0 + bw * 85 / 100, y0 + bh * 45 / 100, skin);
        } else if (pose.equals("smile")) {
            fill(face, x0 + bw * 30 / 100, y0 + bh * 68 / 100, x0 + bw * 70 / 100, y0 + bh * 82 / 100, Color.rgb(250, 250, 245));
        }
        // Shifts by 300*3/10 = 90 px. With fw 240, left becomes 30 or 210. fw above 300 would move
        // a left pose off the frame.
        int left = (H - fw) / 2 + (pose.equals("left") ? -1 : pose.equals("right") ? 1 : 0) * FACE_HEIGHT * 3 / 10;
        int top = (W - FACE_HEIGHT) / 2;
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) 30);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        for (int y = 0; y < FACE_HEIGHT; y++) {
            for (int x = 0; x < fw; x++) {
                int c = face.getPixel(x, y), r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                int fx = W - 1 - (top + y), fy = left + x;
                nv21[fy * W + fx] = (byte) luma(c);
                int uv = W * H + fy / 2 * W + (fx & ~1);
                nv21[uv] = (byte) Math.max(0, Math.min(255, (r * 500 - g * 419 - b * 81) / 1000 + 128));
                nv21[uv + 1] = (byte) Math.max(0, Math.min(255, (-r * 169 - g * 331 + b * 500) / 1000 + 128));
            }
        }
        return nv21;
    }

    private static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /**
     * Half-open rectangle: x1 and y1 are not filled.
     */
    private static void fill(Bitmap face, int x0, int y0, int x1, int y1, int color) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                face.setPixel(x, y, color);
            }
        }
    }
}
