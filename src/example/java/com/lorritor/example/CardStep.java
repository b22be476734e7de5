package com.lorritor.example;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.OCRBankComponent;
import com.lorritor.component.OCRDriveComponent;
import com.lorritor.component.OCRVehicleComponent;
import com.lorritor.ui.SuperActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * bank:card image, drive:front image[,back image], vehicle:front image[,back image] (a licence
 * given its front only is scanned front only): the device is the back camera, giving frames of the
 * card held before it; the person shows the front, turns the card over when the screen asks for
 * the back, reads out what the screen shows and taps the first choice of a dialog it opens.
 */
class CardStep implements ExampleApp.Step {
    /**
     * Frame size of the back camera: W*H luma bytes plus W*H/2 interleaved chroma bytes, so
     * 640*480*3/2 = 460800 bytes a frame.
     */
    static final int W = 640, H = 480;
    private final int op;
    /** The id suffix of the screen's views: bank, drive or vehicle. */
    private final String kind;
    /**
     * One NV21 array per image path, so each file is decoded and converted once and later frames
     * reuse the same array.
     */
    private final Map<String, byte[]> frames = new HashMap<>();
    /**
     * Starts empty, so an empty tip is never printed and the first non-empty one is.
     */
    private String lastTip = "";
    private boolean scanning;

    CardStep(int op, String kind) {
        this.op = op;
        this.kind = kind;
    }

    @Override
    public AuthComponent build(String[] args) {
        // With one image the licence is scanned front only.
        boolean single = args.length < 2;
        // The op numbers match the STEPS entries: 12 is bank, 10 is drive, and anything else
        // builds the vehicle component.
        return op == 12 ? new OCRBankComponent()
                : op == 10 ? new OCRDriveComponent().isSingleFront(single) : new OCRVehicleComponent().isSingleFront(single);
    }

    @Override
    public void play(SuperActivity host, Fragment screen, String[] args) {
        ExampleApp.showSurface(ReflectionHelpers.getField(screen, "surfaceView"));
        TextView tip = screen.getView().findViewById(host.getResources().getIdentifier("udcredit_tv_tip_long_time_" + kind,
                "id", host.getPackageName()));
        // a tip is up for a moment only (under Robolectric a moment may pass in one idle): read by its change
        if (!tip.getText().toString().equals(lastTip)) {
            lastTip = tip.getText().toString();
            if (!lastTip.isEmpty()) {
                System.out.println("screen shows: " + lastTip);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            System.out.println("screen asks: " + shadowOf(dialog).getTitle() + "; the person taps " + ok.getText());
            ok.performClick();
        }
        String ask = ((TextView) screen.getView().findViewById(R.id.udcredit_tv_ocr_flash_tip)).getText().toString();
        // The back image is fed only when one was given and the flash tip asks for the back.
        // Otherwise the front image is fed, so args[1] is never read when absent.
        boolean back = args.length > 1 && ask.contains(host.getString(R.string.super_ocr_all_back));
        boolean scanning = ReflectionHelpers.getField(screen, "startDetect");
        // Printed only on the change into scanning, not on every call.
        if (scanning && !this.scanning) {
            System.out.println("screen scans for the " + (back ? "back" : "front"));
        }
        this.scanning = scanning;
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        if (camera != null) {
            shadowOf(camera).invokePreviewCallback(frames.computeIfAbsent(args[back ? 1 : 0], CardStep::frame));
        }
    }

    /**
     * NV21 of the card image held 400 px wide, upright, before a dark background, as a back camera
     * at 90 degrees gives it (upright (x, y) is frame (y, H-1-x)).
     */
    static byte[] frame(String image) {
        Bitmap card = BitmapFactory.decodeFile(image);
        // Keeps the card's aspect. For example, 856x540 becomes 400x252. The card's height lands
        // along the frame's width from column 100, so ch must stay at or below 540.
        int cw = 400, ch = cw * card.getHeight() / card.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(card, cw, ch, true);
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Dark background at luma 30, with chroma 128 as no colour.
        Arrays.fill(nv21, 0, W * H, (byte) 30);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int c = scaled.getPixel(x, y), r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Rotation by 90 degrees. Card column x goes to frame row H-1-40-x (rows 439 down
                // to 40), and card row y goes to frame column 100+y.
                int fx = 100 + y, fy = H - 1 - (40 + x);
                nv21[fy * W + fx] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
                // NV21 keeps one V,U pair per 2x2 block: row fy/2, even column fx&~1, V first. The
                // last of the block's four pixels written wins.
                int uv = W * H + fy / 2 * W + (fx & ~1);
                nv21[uv] = (byte) Math.max(0, Math.min(255, (r * 500 - g * 419 - b * 81) / 1000 + 128));
                nv21[uv + 1] = (byte) Math.max(0, Math.min(255, (-r * 169 - g * 331 + b * 500) / 1000 + 128));
            }
        }
        return nv21;
    }
}
