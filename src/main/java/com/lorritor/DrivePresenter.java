package com.lorritor;

import android.graphics.Bitmap;

import com.lorritor.component.OCRDriveComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;

/**
 * The driving licence screen's presenter: sends the front with its portrait and the back to the
 * server's licence OCR, fetches the camera config, and ends the step (op 10) with the recognised
 * fields of both sides (OCRDriveFontResponse, OCRDriveBackResponse).
 */
public class DrivePresenter extends CardPresenter {

    /**
     * The driving licence screen's answers, on the main thread.
     */
    public interface DriveStateListener extends CardPresenter.Callback {
    }

    public DrivePresenter(DriveStateListener listener, SuperActivity host, OCRDriveComponent component) {
        // finish reports this op.
        super(listener, host, component.getAuthOp());
    }

    public void init() {
        requestCameraConfig();
    }

    public void checkFront(Bitmap card, Bitmap face) {
        // Both sides go to ocrLicence. Only the front carries portrait_photo.
        uploadCard(true, card, face, LivenessNetworkClient.INSTANCE::ocrLicence);
    }

    public void checkBack(Bitmap card) {
        uploadCard(false, card, null, LivenessNetworkClient.INSTANCE::ocrLicence);
    }

    public void resetTimer(long time) {
        // A name kept for the screen; 0 drops the awaited answer.
        resetWait(time);
    }

    public void cancelTimer() {
        cancel();
    }

    public BaseResponse getCardInfo() {
        return getResult();
    }

    public void stop() {
        finish();
    }
}
