package com.lorritor.api;

import android.content.Context;
import android.content.Intent;

import com.lorritor.component.AuthComponent;
import com.lorritor.ui.SuperActivity;

/**
 * Starts a chain of steps and holds the settings the steps read.
 */
public class AuthBuilder {
    /** The verification server, such as http://127.0.0.1:8080 */
    public static String SERVER_URL;
    /**
     * These are read when a step sends, not copied at start, so a value changed mid-chain reaches
     * the steps that have not yet sent.
     */
    public static String ID_NAME;
    public static String ID_NO;
    public static String PACKAGE_SESSION_ID;
    public static String SIGN;
    public static String SIGN_TIME;
    public static String PARTNER_ORDER_NUMBER;
    public static String URL_NOTIFY;
    public static float FOCUS_SCORE_OFFSET;

    /**
     * Gets the result of every step: its op code (-1 for a failure) and the answer as JSON.
     */
    public interface OnResultListener {
        void onResult(int op, String json);
    }

    /**
     * Static: a second start replaces first and listener for a chain that is still running.
     * SuperActivity reads listener on every result.
     */
    public static AuthComponent first;
    public static OnResultListener listener;

    /**
     * Runs the chain that starts at first, linked with setNext, reporting each step to listener.
     */
    public static void start(Context context, AuthComponent first, OnResultListener listener) {
        AuthBuilder.first = first;
        AuthBuilder.listener = listener;
        // Returns at once. The chain begins in SuperActivity.onCreate, which reads first.
        context.startActivity(new Intent(context, SuperActivity.class));
    }
}
