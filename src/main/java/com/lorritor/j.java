package com.lorritor;

import android.graphics.Bitmap;

import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;

/**
 * The bank card screen's presenter (its names obfuscated, kept as the screen calls them): sends
 * the card's front to the server's bank card OCR, fetches the camera config, and ends the step
 * (op 12) with the recognised fields.
 */
public class j extends CardPresenter {

    /**
     * The bank card screen's answers, on the main thread.
     */
    public interface a_2 extends CardPresenter.Callback {
    }

    public j(a_2 view, SuperActivity host) {
        // 12 is the op that SuperActivity.show maps to OCRBankFragment.
        super(view, host, 12);
    }

    /** Sends the front. */
    public void a(Bitmap front) {
        // A bank card has only a front, so the front flag is always true here.
        uploadCard(true, front, null, LivenessNetworkClient.INSTANCE::ocrBankCard);
    }

    /** Sets the wait clock; 0 forgets the awaited answer. */
    public void a(long waitTime) {
        resetWait(waitTime);
    }

    /** Cancels the awaited upload. */
    public void a() {
        cancel();
    }

    /** Asks for the camera config. */
    public void b() {
        requestCameraConfig();
    }

    /** What was recognised so far. */
    public BaseResponse c() {
        return getResult();
    }

    /** 3: a second chance; 5: give up. */
    public int d() {
        // Both values come from getState. The other states are not shown here.
        return getState();
    }

    /** Ends the step with the recognised fields. */
    public void e() {
        finish();
    }

    public void f() {
        release();
    }
}
