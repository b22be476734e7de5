package com.lorritor;

import android.graphics.Bitmap;

import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;

/**
 * The vehicle licence screen's presenter: sends the front and the back to the server's licence
 * OCR, fetches the camera config, and ends the step (op 11) with the recognised fields of both
 * sides.
 */
public class VehiclePresenter extends CardPresenter {

    /**
     * The vehicle licence screen's answers, on the main thread.
     */
    public interface PresenterCallback extends CardPresenter.Callback {
    }

    public VehiclePresenter(PresenterCallback callback, SuperActivity host) {
        // 11 is the op that SuperActivity.show maps to OCRVehicleFragment.
        super(callback, host, 11);
    }

    public void start() {
        // Starting only fetches the camera config. Nothing is uploaded until a side is captured.
        requestCameraConfig();
    }

    public void uploadFront(Bitmap card) {
        // Both sides go to the same licence OCR. The boolean tells the front from the back.
        uploadCard(true, card, null, LivenessNetworkClient.INSTANCE::ocrLicence);
    }

    public void uploadBack(Bitmap card) {
        uploadCard(false, card, null, LivenessNetworkClient.INSTANCE::ocrLicence);
    }

    public void setWaitTime(long time) {
        resetWait(time);
    }

    public void cancelWait() {
        cancel();
    }

    public BaseResponse getCardInfo() {
        return getResult();
    }

    public void finishScan() {
        finish();
    }
}
