/*
 * Sends the lip-movement step's three requests on background tasks, registering each with
 * AsyncTaskRegistry as it starts so that a closing screen can cancel it. The lip frame and the
 * recording go through the shared upload, which wraps the bytes in a header of AuthBuilder's sign
 * values and fp_info. The lip check sends the references the view passes in, with the digits and
 * the component's levels. Each method calls the view's pre hook at once, then its post hook with
 * the answer on the main thread; a cancelled task never reaches its post hook.
 */
package com.lorritor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingLipMovementComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.util.BitmapUtil;
import com.lorritor.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the lip-movement step's requests through LivenessNetworkClient on background tasks: the
 * chosen lip frame, the recording, then the lip check of the two against the digits shown. Each
 * answer goes back to the LivingLipView on the main thread.
 */
public class LivingLipPresenter {
    private final Context host;
    private final LivingLipMovementComponent component;
    private final LivingLipView view;

    public LivingLipPresenter(Context host, LivingLipMovementComponent component, LivingLipView view) {
        this.host = host;
        this.component = component;
        this.view = view;
    }

    /**
     * The bitmap is encoded on the background thread; per uploadBitmap, the answer carries the
     * stored file's name.
     */
    public void sendBestLiving(final Bitmap bitmap) {
        view.onPreSendBestLiving();
        new Request() {
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                return upload(BitmapUtil.bitmap2Bytes(bitmap));
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                view.onPostSendBestLiving(response);
            }
        }.execute();
    }

    public void sendAudio(final File wav) {
        view.onPreSendAudio();
        new Request() {
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                // The buffer is sized from the file's length when the task runs; if the file turns
                // out shorter, readFully throws EOFException, an IOException.
                byte[] bytes = new byte[(int) wav.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(wav))) {
                    in.readFully(bytes);
                } catch (IOException e) {
                    // A missing or unreadable file is answered here, without sending any request.
                    return new BaseResponse(BaseResponse.ResponseError.LIVE_LIP_UPLOAD_FAILED);
                }
                return upload(bytes);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                view.onPostSendAudio(response);
            }
        }.execute();
    }

    /**
     * Asks the server whether the uploaded frame and recording are a live person reading
     * validCode, at the component's levels.
     */
    public void lipDetect(String livingPhoto, String livingVoice, String validCode) {
        view.onPreLipDetect();
        final Map<String, Object> body = new HashMap<>();
        body.put("living_photo", livingPhoto);
        body.put("living_voice", livingVoice);
        body.put("valid_code", validCode);
        // The levels and notify_url are read from the component on the calling thread, before the
        // task starts.
        body.put("hack_level", component.getHackLevel());
        body.put("voice_level", component.getVioceLevel());
        body.put("notify_url", component.getNotifyUrl());
        new Request() {
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                // Gson writes the map as {"body": {...}}; by Gson's default, entries with null
                // values are left out.
                return LivenessNetworkClient.INSTANCE.lipDetect(host, new Gson().toJson(Collections.singletonMap("body", body)));
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                view.onPostLipDetect(response);
            }
        }.execute();
    }

    /**
     * The header values are read from AuthBuilder's statics at call time. A JSONException keeps
     * the keys already put, and the upload still goes out.
     */
    private BaseResponse upload(byte[] bytes) {
        JSONObject header = new JSONObject();
        try {
            header.put("sign_time", AuthBuilder.SIGN_TIME);
            header.put("sign", AuthBuilder.SIGN);
            header.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
            header.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
            header.put("notify_url", AuthBuilder.URL_NOTIFY);
            // fp_info comes from DeviceUtil using the host context; uploadBitmap sends it
            // unchanged.
            header.put("fp_info", DeviceUtil.INSTANCE.putParams(host));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        // uploadBitmap parses this string back into the request's top level and adds body.file
        // beside it.
        params.put("header", header.toString());
        return LivenessNetworkClient.INSTANCE.uploadBitmap(bytes, params);
    }

    /** A request the closing screen can cancel (AsyncTaskRegistry). */
    @SuppressLint("StaticFieldLeak")
    private abstract static class Request extends AsyncTask<Void, Void, BaseResponse> {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread inside execute, so the task is registered
            // before its background work can begin, and cancelAll can reach it at any point.
            AsyncTaskRegistry.getInstance().register(this);
        }
    }
}
