package com.lorritor;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.Gson;
import com.lorritor.component.ConfirmComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.module.OcrBackBean;
import com.lorritor.module.OcrFrontBean;
import com.lorritor.ui.ConfirmFragment;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.Utils;

/**
 * The ID card screen's presenter: sends the front and the back to the server's ID OCR, fetches
 * the camera and model config, and ends the step (op 0) with the recognised fields, or shows the
 * confirm screen first.
 */
public class OcrPresenter extends CardPresenter {

    /**
     * The ID card screen's answers, on the main thread.
     */
    public interface OcrPresenterCallback extends CardPresenter.Callback {
        /** The model config: score. */
        void onModelConfig(BaseResponse data);
    }

    /**
     * These are keys in host.byteMap. A later capture of the same side overwrites the stored
     * photo.
     */
    private static final String FRONT_PHOTO = "sdk_idcard_front_photo";
    private static final String BACK_PHOTO = "sdk_idcard_back_photo";
    private final OcrPresenterCallback cb;
    private final OCRComponent component;

    public OcrPresenter(OcrPresenterCallback cb, SuperActivity host, OCRComponent component) {
        // 0 is the op that SuperActivity.show maps to OCRFragment.
        super(cb, host, 0);
        this.cb = cb;
        this.component = component;
    }

    /**
     * Asks for the model config; the answer goes to onModelConfig.
     */
    public void requestModelConfig() {
        // "{}" is an empty JSON body.
        request(() -> LivenessNetworkClient.INSTANCE.getConfig(host, "{}"), cb::onModelConfig);
    }

    /**
     * Sends the front: the card as the screen shows it (kept in the host's byteMap for the
     * confirm screen), the whole capture and the portrait.
     */
    public void uploadFront(Bitmap cardView, Bitmap original, Bitmap portrait) {
        // Stored first and read back from byteMap, so the photo sent and the photo kept for the
        // confirm screen are the same bytes.
        host.bitmap2Bytes(cardView, FRONT_PHOTO);
        final OcrFrontBean bean = new OcrFrontBean();
        bean.body.idcard_front_photo = base64(host.byteMap.get(FRONT_PHOTO));
        bean.body.idcard_front_original_photo = base64(Utils.bitmap2Bytes(original));
        bean.body.idcard_portrait_photo = base64(Utils.bitmap2Bytes(portrait));
        bean.body.extension_info = component.getExtensionInfo();
        // The spent time and the failure count are read when the side is sent, not when the answer
        // comes.
        bean.body.sdk_expend_time = String.valueOf(cb.getExpendTime());
        bean.body.sdk_fail_times = failures;
        // Gson serialises the bean only when the supplier runs.
        upload(true, () -> LivenessNetworkClient.INSTANCE.ocrIdCard(host, new Gson().toJson(bean)));
    }

    /**
     * Sends the back, kept in the host's byteMap too.
     */
    public void uploadBack(Bitmap cardView, Bitmap original) {
        host.bitmap2Bytes(cardView, BACK_PHOTO);
        final OcrBackBean bean = new OcrBackBean();
        bean.body.idcard_back_photo = base64(host.byteMap.get(BACK_PHOTO));
        bean.body.idcard_back_original_photo = base64(Utils.bitmap2Bytes(original));
        bean.body.extension_info = component.getExtensionInfo();
        bean.body.sdk_expend_time = String.valueOf(cb.getExpendTime());
        bean.body.sdk_fail_times = failures;
        upload(false, () -> LivenessNetworkClient.INSTANCE.ocrIdCard(host, new Gson().toJson(bean)));
    }

    /**
     * Ends the step with the recognised fields (op 0), or, with isShowConfirm(), shows the
     * confirm screen, whose report (op 4) ends it.
     */
    public void finishOcr() {
        // Round-tripped through JSON: for an answer parsed with fromJson, toJson gives the
        // server's whole text, so id_name and id_number carry over into IDResponse.
        IDResponse id = new Gson().fromJson(getResult().toJson(), IDResponse.class);
        if (component.isShowConfirm()) {
            ConfirmComponent confirm = new ConfirmComponent();
            confirm.isEditable(component.canEditIDNumber());
            confirm.isSingle(component.isSingleFront());
            confirm.setNotifUrl(component.getNotifyUrl());
            host.showFragment(ConfirmFragment.newInstance(id, confirm));
        } else {
            // Kept so that a later confirm step given no name or number shows these.
            host.postOcrData(id.id_name, id.id_number);
            finish();
        }
    }

    public void setStartTime(long time) {
        resetWait(time);
    }

    public int getScanFailedState() {
        return getState();
    }

    public BaseResponse getManualData() {
        return getResult();
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps line breaks out of the base64 text placed in the JSON.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
