package com.lorritor;

import com.lorritor.module.BaseResponse;

/**
 * The lip-movement screen as LivingLipPresenter calls it back, on the main thread: before and
 * after each of the three requests (lip frame, recording, lip check).
 */
public interface LivingLipView {
    /**
     * Each pre call comes before its request starts, and each post call gets that request's
     * answer.
     */
    void onPreLipDetect();

    void onPostLipDetect(BaseResponse response);

    void onPreSendBestLiving();

    void onPostSendBestLiving(BaseResponse response);

    void onPreSendAudio();

    void onPostSendAudio(BaseResponse response);
}
