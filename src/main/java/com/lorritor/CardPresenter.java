package com.lorritor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.Utils;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

/**
 * What the card presenters (ID card, bank card, driving and vehicle licence) share: each side's
 * upload on a background thread with its answer on the main thread, the count of refused sides
 * (state 3, then 5), the wait clock, the camera-config request and the finish that reports the
 * step with what was recognised. Each presenter keeps the member names its screen calls.
 */
public abstract class CardPresenter {

    /**
     * The answers a card screen gets, on the main thread.
     */
    public interface Callback {
        void onWaiting(boolean waiting);

        void onFrontSend(BaseResponse data);

        void onBackSend(BaseResponse data);

        /** The server was not reached: "900002". */
        void onUploadFailed(BaseResponse data);

        /** The camera config: configValue, clarityValue. */
        void onConfigBack(BaseResponse data);

        /** How long the side being scanned has taken, in ms, sent as sdk_expend_time. */
        long getExpendTime();
    }

    /**
     * Gets a request's answer on the main thread.
     */
    protected interface Answer {
        void on(BaseResponse data);
    }

    protected final Callback callback;
    protected final SuperActivity host;
    /**
     * finish reports this to host.optionBack.
     */
    private final int op;
    /** The server's answers for the recognised sides, null until recognised. */
    private BaseResponse front, back;
    /** Refused uploads of the side being scanned. */
    protected int failures;
    /** When the awaited upload began; 0 when none is awaited. */
    private long startTime;
    /**
     * Only the latest upload is tracked; a new upload replaces it here.
     */
    private AsyncTask<Void, Void, BaseResponse> upload;
    private boolean released;

    protected CardPresenter(Callback callback, SuperActivity host, int op) {
        this.callback = callback;
        this.host = host;
        this.op = op;
    }

    /**
     * Asks the server for the camera config; the answer goes to onConfigBack.
     */
    public void requestCameraConfig() {
        request(() -> LivenessNetworkClient.INSTANCE.getConfig(host, "{}"), callback::onConfigBack);
    }

    /**
     * Runs call off the main thread and gives its answer to answer on the main thread, unless the
     * presenter was released. A call that throws answers "900002".
     */
    @SuppressLint("StaticFieldLeak")
    protected AsyncTask<Void, Void, BaseResponse> request(final Callable<BaseResponse> call, final Answer answer) {
        // onPostExecute runs on the main thread. execute() queues requests on AsyncTask's serial
        // executor, so they run one at a time.
        return new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                try {
                    return call.call();
                } catch (Exception e) {
                    // Any exception in call becomes the same "900002" answer that upload treats as
                    // unreached.
                    return new BaseResponse("900002", "网络连接失败：" + e, "false");
                }
            }

            @Override
            protected void onPostExecute(BaseResponse data) {
                // A cancelled task never reaches onPostExecute. This flag also drops answers to
                // requests that are not uploads, such as the camera config.
                if (!released) {
                    answer.on(data);
                }
            }
        }.execute();
    }

    /**
     * Sends one side: onWaiting(true) now; with the answer onWaiting(false), then onFrontSend or
     * onBackSend, or onUploadFailed when the server was not reached. A recognised side is kept
     * for the finish; a refused one is counted. An answer whose wait was reset or replaced is
     * dropped.
     */
    protected void upload(final boolean isFront, Callable<BaseResponse> call) {
        // began tags this upload. resetWait, or a newer upload, changes startTime, so this answer
        // is then dropped.
        final long began = System.currentTimeMillis();
        startTime = began;
        callback.onWaiting(true);
        upload = request(call, data -> {
            if (startTime != began) {
                return;
            }
            // Cleared before the callbacks, so a callback that starts a new upload keeps its own
            // wait.
            startTime = 0;
            upload = null;
            callback.onWaiting(false);
            // An unreached server leaves failures unchanged.
            if ("900002".equals(data.getRet_code())) {
                callback.onUploadFailed(data);
                return;
            }
            if (data.isSuccess()) {
                // A recognised side restarts the count for the next side.
                failures = 0;
                if (isFront) {
                    front = data;
                } else {
                    back = data;
                }
            } else {
                failures++;
            }
            if (isFront) {
                callback.onFrontSend(data);
            } else {
                callback.onBackSend(data);
            }
        });
    }

    /**
     * Sends one side of a bank card or licence to ocr (a network client call) as body.card_photo,
     * with body.portrait_photo when a portrait is given (JPEG, base64), and the screen's timing
     * and refused uploads as the ID card upload sends them.
     */
    protected void uploadCard(boolean isFront, Bitmap card, Bitmap portrait,
                              final BiFunction<Context, String, BaseResponse> ocr) {
        JsonObject body = new JsonObject();
        body.addProperty("card_photo", Base64.encodeToString(Utils.bitmap2Bytes(card), Base64.NO_WRAP));
        if (portrait != null) {
            body.addProperty("portrait_photo", Base64.encodeToString(Utils.bitmap2Bytes(portrait), Base64.NO_WRAP));
        }
        body.addProperty("sdk_expend_time", String.valueOf(callback.getExpendTime()));
        // Counts refusals made before this upload.
        body.addProperty("sdk_fail_times", failures);
        JsonObject json = new JsonObject();
        json.add("body", body);
        upload(isFront, () -> ocr.apply(host, json.toString()));
    }

    /**
     * 3 after one refused upload of the side being scanned (a second chance), 5 after more (give
     * up), else 0.
     */
    public int getState() {
        // failures 0 gives 0, 1 gives 3, and 2 or more gives 5.
        return failures == 0 ? 0 : failures == 1 ? 3 : 5;
    }

    /**
     * Sets the wait clock; 0 forgets the awaited answer.
     */
    public void resetWait(long time) {
        // Any value other than the upload's start drops its answer, and onWaiting(false) is then
        // never sent.
        startTime = time;
    }

    /**
     * Cancels the awaited upload: no answer comes for it.
     */
    public void cancel() {
        if (upload != null) {
            // Neither onWaiting(false) nor any answer follows, and startTime keeps its value.
            upload.cancel(true);
            upload = null;
        }
    }

    /**
     * No answer comes after this.
     */
    public void release() {
        // Set before cancelling. onPostExecute checks it, so queued answers to other requests are
        // dropped too.
        released = true;
        cancel();
    }

    /**
     * What was recognised so far: the front's and the back's answers in one (the back's keys
     * last), never null.
     */
    public BaseResponse getResult() {
        JsonObject all = new JsonObject();
        for (BaseResponse side : new BaseResponse[]{front, back}) {
            if (side != null) {
                // JsonObject.add replaces an existing key, so on a clash the back's value wins.
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(side.toJson()).getAsJsonObject().entrySet()) {
                    all.add(entry.getKey(), entry.getValue());
                }
            }
        }
        // With neither side recognised, this parses "{}".
        return BaseResponse.fromJson(all.toString());
    }

    /**
     * Ends the step: reports its op with what was recognised.
     */
    public void finish() {
        host.optionBack(op, getResult().toJson());
    }
}
