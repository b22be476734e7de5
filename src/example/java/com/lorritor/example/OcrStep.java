package com.lorritor.example;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.ui.OverlayMaskView;
import com.lorritor.ui.SuperActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * ocr:front image[,back image][,confirm]: the ID card step (op 0). The device grants the storage
 * permission, opens the back camera and keeps giving frames (CardStep.frame) of the side the
 * screen's mask asks for; the person ticks the agreement, reads out the tips the screen shows and
 * taps a dialog's positive button.
 * Without a back image only the front is scanned; with "confirm" the confirm screen follows.
 */
public class OcrStep implements ExampleApp.Step {
    /**
     * One NV21 array per image path, built once.
     */
    private final Map<String, byte[]> frames = new HashMap<>();

    @Override
    public AuthComponent build(String[] args) {
        List<String> images = new ArrayList<>(Arrays.asList(args));
        // Drops every "confirm" wherever it stands. Only the images left decide single front,
        // front only with fewer than two.
        boolean confirm = images.removeAll(Collections.singleton("confirm"));
        return new OCRComponent().isSingleFront(images.size() < 2).showConfirm(confirm);
    }

    @Override
    public void play(SuperActivity host, Fragment screen, String[] args) {
        View view = screen.getView();
        ViewGroup preview = view.findViewById(R.id.udcredit_preview_id);
        // The first call shows the surface once. The tag then holds the last tip printed, and an
        // initial empty tip is not printed.
        if (view.getTag() == null) {
            view.setTag("");
            ExampleApp.showSurface((SurfaceView) preview.getChildAt(0));
        }
        String tip = ((TextView) view.findViewById(R.id.udcredit_tv_tip_long_time_id)).getText().toString();
        if (!tip.equals(view.getTag())) {
            view.setTag(tip);
            System.out.println("screen shows: " + tip);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            // A shown dialog gets its positive button tapped on each call until it closes.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        CheckBox agree = view.findViewById(R.id.udcredit_agree_check_box_top);
        if (agree.isShown() && !agree.isChecked()) {
            agree.performClick();
        }
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        if (camera != null) {
            // The mask, child 1 of the preview after the surface, says which side is asked for.
            // Its cardType picks the image.
            boolean back = ((OverlayMaskView) preview.getChildAt(1)).cardType == OverlayMaskView.CARD_BACK;
            shadowOf(camera).invokePreviewCallback(frames.computeIfAbsent(args[back ? 1 : 0], CardStep::frame));
        }
    }
}
