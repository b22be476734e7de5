/*
 * Carries the common fields of a server answer, or a local failure built from a ResponseError;
 * toJson prefers the raw text that fromJson kept over re-serialising the fields.
 */
package com.lorritor.module;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Server answer, or a locally built result. An answer parsed with fromJson keeps the whole text,
 * so toJson gives back every key the server sent.
 */
public class BaseResponse implements Serializable {

    /**
     * Each constant pairs a code and a message, which the ResponseError constructor copies,
     * setting success to "false".
     */
    public enum ResponseError {
        AUTHORITY_FAILD("900001", "权限获取失败"),
        LIVE_OVER_TIMES("900011", "活体检测失败次数过多"),
        LIVE_FACE_OUT("900012", "人脸离开检测区域"),
        LIVE_TIME_OUT("900013", "活体检测超时"),
        LIVE_LIP_UPLOAD_FAILED("900014", "唇语上传失败");

        final String code;
        final String msg;

        ResponseError(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    public String errorcode;
    public String message;
    public String success;
    public String session_id;
    /**
     * Transient, so Gson and Java serialisation both skip it; a copy restored from either comes
     * back without it, and toJson then re-serialises the fields instead.
     */
    transient String json;

    public BaseResponse() {
    }

    public BaseResponse(ResponseError error) {
        this(error.code, error.msg, "false");
    }

    public BaseResponse(String retCode, String retMsg, String success) {
        this.errorcode = retCode;
        this.message = retMsg;
        this.success = success;
    }

    public static BaseResponse fromJson(String json) {
        BaseResponse response = new Gson().fromJson(json, BaseResponse.class);
        response.json = json;
        return response;
    }

    public String getRet_code() {
        return errorcode;
    }

    public String getRet_msg() {
        return message;
    }

    public boolean isSuccess() {
        // Only the exact text "true" counts; null, "TRUE" or "1" are failures.
        return "true".equals(success);
    }

    public String toJson() {
        return json != null ? json : new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "BaseResponse{" + toJson() + '}';
    }
}
