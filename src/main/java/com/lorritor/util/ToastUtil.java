/*
 * Shows short messages through one shared Toast that each show call reuses, so a new message
 * replaces the text of the one on screen instead of queuing behind it. The Toast is built once
 * from the application context and dropped by cancel, after which the next call builds a new one.
 */
package com.lorritor.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    private static Toast toast;

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * message is a string resource id; makeText runs only when no Toast exists, and setText and
     * setDuration then apply the new values to the reused one.
     */
    public static void show(Context context, int message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),
                    message,
                    Toast.LENGTH_SHORT);
        }

        toast.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }


    public static void show(Context context, CharSequence message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),
                    message,
                    Toast.LENGTH_SHORT);
        }

        toast.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();

    }

    public static void show(Context context, CharSequence message, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),
                    message,
                    duration);
        }

        toast.setText(message);
        toast.setDuration(duration);
        toast.show();

    }

    public static void showCenter(Context context, CharSequence message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),
                    message,
                    Toast.LENGTH_SHORT);
        }

        toast.setText(message);
        // Gravity is set on the shared Toast, so later show calls also appear centred until
        // cancel() drops it.
        toast.setGravity(Gravity.CENTER,0,0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();

    }
}
