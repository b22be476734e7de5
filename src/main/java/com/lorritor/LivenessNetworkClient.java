package com.lorritor;

import android.content.Context;
import android.util.Base64;

import com.lorritor.module.BaseResponse;
import com.lorritor.util.Constants;
import com.lorritor.util.DeviceUtil;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sends the steps' requests to the verification server at AuthBuilder.SERVER_URL and gives back
 * its answers whole. Every call blocks, so callers run it off the main thread. A request that
 * can't be built, sent or read comes back as "900002", never as null.
 * <p>
 * The server reads these keys of the request's "body": confirm {id_name, id_number}; upload
 * {file}; liveness {living_photo, action_photo}; lip {living_photo, living_voice, valid_code};
 * verify {id_name, id_number}; compare {photo_a, photo_b}; verify and compare {id_name,
 * id_number, photo_a}; ID card OCR {idcard_front_photo} or {idcard_back_photo}; bank card and
 * licence OCR {card_photo}; logs: a LogBean. Photos are base64, a file name from an upload, or
 * the URL of a file the server holds.
 */
public enum LivenessNetworkClient {
    /**
     * One instance: every caller shares the same stored context.
     */
    INSTANCE;

    private static final String NODE = "api";
    /** Application context of the last call that gave one; the log submission has none. */
    private volatile Context context;

    public BaseResponse confirmOcrInfo(Context context, String json) {
        return request(context, json, "F20181001");
    }

    /** Submits the liveness result (SuperBean). */
    public BaseResponse submitSuperReal(Context context, String json) {
        return request(context, json, "F20181002");
    }

    /** Camera and model config: the answer has configValue, score and clarityValue. */
    public BaseResponse getConfig(Context context, String json) {
        return request(context, json, "F20181003");
    }

    /** The answer has hack_result and voice_result. */
    public BaseResponse lipDetect(Context context, String json) {
        return request(context, json, "F20181004");
    }

    /** Name and ID number against the registry (op 1). */
    public BaseResponse verify(Context context, String json) {
        return request(context, json, "F20181006");
    }

    /** Two photos (ops 3 and 8): the answer has score. */
    public BaseResponse compare(Context context, String json) {
        return request(context, json, "F20181007");
    }

    /** Verify, then compare the photo with the registered person's (op 9). */
    public BaseResponse verifyCompare(Context context, String json) {
        return request(context, json, "F20181008");
    }

    /** Front or back of an ID card (OcrFrontBean, OcrBackBean). */
    public BaseResponse ocrIdCard(Context context, String json) {
        return request(context, json, "F20181010");
    }

    public BaseResponse ocrBankCard(Context context, String json) {
        return request(context, json, "F20181102");
    }

    /** Either side of a driving or vehicle licence. */
    public BaseResponse ocrLicence(Context context, String json) {
        return request(context, json, "F20181105");
    }

    /** A batch of logs (LogBean), sent with the context of an earlier call. */
    public BaseResponse submitLog(String json) {
        // Sends with the last stored context. Before any other call that context is null.
        return request(null, json, "F20181009");
    }

    /**
     * Uploads a file; the answer has its filename. params "header" is the caller's JSON, whose
     * fp_info (DeviceUtil.putParams, transcode "1000") is sent as it is, as there is no Context.
     */
    public BaseResponse uploadBitmap(byte[] bytes, Map<String, String> params) {
        // The request is built inside send, so a missing or malformed header comes back as
        // "900002".
        return send(() -> new PostRequest(Constants.getRequestUrl(NODE), new JSONObject(params.get("header"))
                .put("body", new JSONObject().put("file", Base64.encodeToString(bytes, Base64.NO_WRAP))).toString()));
    }

    /** Builds the request with its fp_info (DeviceUtil.createRequest) and sends it. */
    private BaseResponse request(Context context, String json, String transcode) {
        if (context != null) {
            // Keeps only the application context. A null context leaves the earlier one in place.
            this.context = context.getApplicationContext();
        }
        // Reads this.context when the request is built.
        return send(() -> DeviceUtil.INSTANCE.createRequest(this.context, json, transcode, NODE));
    }

    private BaseResponse send(Callable<PostRequest> request) {
        try {
            // Failures in building, sending or parsing the answer all become "900002".
            return BaseResponse.fromJson(request.call().send());
        } catch (Exception e) {
            return new BaseResponse("900002", "网络连接失败：" + e, "false");
        }
    }
}
