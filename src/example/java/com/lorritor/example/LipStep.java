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
import com.lorritor.component.LivingLipMovementComponent;
import com.lorritor.ui.SuperActivity;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * lip:face image[,still]: the lip-movement step (op 13). The device is the front camera, giving
 * frames of the face image before a dark background, and the microphone, giving a voice (a tone
 * rising and falling like syllables) in real time. The person ticks the agreement if asked, taps
 * the mic once it shows, and reads the digits out: the mouth opens (teeth show) and shuts every
 * other frame. With "still" the mouth stays shut, and after the screen's tip the person leaves
 * with the back button. The digits read and each tip are printed.
 */
public class LipStep implements ExampleApp.Step {
    /**
     * The face is scaled to 300 px high in the upright picture.
     */
    private static final int W = 640, H = 480, FACE_HEIGHT = 300;
    /**
     * Only two frames per step: false is the mouth shut, true is open.
     */
    private final Map<Boolean, byte[]> frames = new HashMap<>();
    /**
     * Advances only while the digits show and without "still", so frames alternate shut, open,
     * shut.
     */
    private int frame;
    private String tip = "";

    @Override
    public AuthComponent build(String[] args) {
        // The audio source is set when the component is built, before the screen records.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                try {
                    // 16 kHz, 16-bit mono: 32 bytes a millisecond
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // When interrupted, no bytes are given.
                    return 0;
                }
                // An odd last byte is left unwritten. sample carries across calls, so the tone
                // does not jump between reads.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // |sin| repeats every 16000/3 samples (about 333 ms), so the loudness rises
                    // and falls three times a second.
                    double loud = Math.abs(Math.sin(sample * Math.PI * 3 / 16000));
                    // A 180 Hz tone with a peak of 8000, within a 16-bit sample.
                    short s = (short) (8000 * loud * Math.sin(sample * 2 * Math.PI * 180 / 16000));
                    // Little-endian: the low byte comes first.
                    audio[offset + i] = (byte) s;
                    audio[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        return new LivingLipMovementComponent();
    }

    @Override
    public void play(SuperActivity host, Fragment screen, String[] args) throws Exception {
        View view = screen.getView();
        ExampleApp.showSurface(ReflectionHelpers.getField(screen, "surfaceView"));
        TextView tipView = view.findViewById(R.id.udcredit_tv_tip_long_live);
        // A hidden tip counts as empty, so the same text is printed again when it shows again.
        String now = tipView.isShown() ? tipView.getText().toString() : "";
        if (!now.equals(tip)) {
            tip = now;
            if (!now.isEmpty()) {
                System.out.println("screen shows: " + now);
                // With "still" the person leaves at the first tip shown. The return also skips
                // this call's frame.
                if (args.length > 1 && args[1].equals("still")) {
                    view.findViewById(R.id.udcredit_toolbar_image_back).performClick();
                    return;
                }
            }
        }
        CheckBox agree = view.findViewById(R.id.udcredit_agree_check_box_top);
        View mic = view.findViewById(R.id.udcredit_live_lip_record);
        boolean reading = view.findViewById(R.id.udcredit_live_count).isShown();
        // The agreement comes first, and the mic is tapped on a later call. The mic waits while
        // the host's loading view shows.
        if (agree.isShown() && !agree.isChecked()) {
            agree.performClick();
        } else if (mic.isShown() && mic.isEnabled() && !host.findViewById(R.id.udcredit_loading).isShown()) {
            System.out.println("taps the mic and reads " + digits(view));
            mic.performClick();
        }
        Camera camera = ReflectionHelpers.getField(screen, "mCamera");
        if (camera != null) {
            // Short-circuit: frame++ runs only while reading and without a second arg.
            boolean open = reading && args.length == 1 && frame++ % 2 == 1;
            shadowOf(camera).invokePreviewCallback(frames.computeIfAbsent(open, key -> frame(args[0], key)));
            // the detector takes each frame before the next comes
            Thread.sleep(30);
        }
    }

    /** The digits the screen shows. */
    public static String digits(View view) {
        StringBuilder digits = new StringBuilder();
        for (int id : new int[]{R.id.udcredit_live_lip_number_1, R.id.udcredit_live_lip_number_2, R.id.udcredit_live_lip_number_3,
                R.id.udcredit_live_lip_number_4, R.id.udcredit_live_lip_number_5, R.id.udcredit_live_lip_number_6}) {
            digits.append(((TextView) view.findViewById(id)).getText());
        }
        return digits.toString();
    }

    /**
     * NV21 of the face image, FACE_HEIGHT px high and centred on a dark background, upright as a
     * front camera at 270 degrees gives it: upright (x, y) is frame (W - 1 - y, x). An open mouth
     * shows light teeth in the middle of the lower fifth of the face (the part of the image
     * brighter than its mean, as the detector sees it).
     */
    static byte[] frame(String image, boolean open) {
        Bitmap source = BitmapFactory.decodeFile(image);
        // Keeps the image's aspect. For example, 400x500 gives fw 240. fw must be at most H (480)
        // for the face to fit across the frame.
        int fw = FACE_HEIGHT * source.getWidth() / source.getHeight();
        Bitmap face = Bitmap.createScaledBitmap(source, fw, FACE_HEIGHT, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] px = new int[fw * FACE_HEIGHT];
        face.getPixels(px, 0, fw, 0, 0, fw, FACE_HEIGHT);
        long sum = 0;
        for (int c : px) {
            sum += luma(c);
        }
        // If no pixel is above the mean, the box stays inverted (x0 > x1) and the teeth loops do
        // not run.
        int x0 = fw, y0 = FACE_HEIGHT, x1 = 0, y1 = 0;
        for (int i = 0; i < px.length; i++) {
            // "Brighter than the mean" in integers: luma*n > sum. long keeps the product from
            // overflowing.
            if (luma(px[i]) * (long) px.length > sum) {
                x0 = Math.min(x0, i % fw);
                y0 = Math.min(y0, i / fw);
                x1 = Math.max(x1, i % fw + 1);
                y1 = Math.max(y1, i / fw + 1);
            }
        }
        // Teeth fill rows 68% to 82% and columns 30% to 70% of the bright box. For example, a 250
        // px tall box from y0 = 20 gives rows 190 to 224.
        for (int y = y0 + (y1 - y0) * 68 / 100; open && y < y0 + (y1 - y0) * 82 / 100; y++) {
            for (int x = x0 + (x1 - x0) * 30 / 100; x < x0 + (x1 - x0) * 70 / 100; x++) {
                px[y * fw + x] = Color.rgb(250, 250, 245);
            }
        }
        // Centres the face in the upright picture, which is H wide and W tall. For example, fw 240
        // gives left 120 and top 170.
        int left = (H - fw) / 2, top = (W - FACE_HEIGHT) / 2;
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) 30);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        for (int i = 0; i < px.length; i++) {
            int c = px[i], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            // Upright row r goes to frame column W-1-(top+r). With top 170, row 0 lands at column
            // 469.
            int fx = W - 1 - (top + i / fw), fy = left + i % fw, uv = W * H + fy / 2 * W + (fx & ~1);
            nv21[fy * W + fx] = (byte) luma(c);
            nv21[uv] = (byte) Math.max(0, Math.min(255, (r * 500 - g * 419 - b * 81) / 1000 + 128));
            nv21[uv + 1] = (byte) Math.max(0, Math.min(255, (-r * 169 - g * 331 + b * 500) / 1000 + 128));
        }
        return nv21;
    }

    private static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }
}
