package com.lorritor.util;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.lorritor.module.MatchInfo;

/**
 * Fits the display density to a design width, so that layouts drawn for that width fill the
 * screen.
 */
public class ScreenAdapter {
    private static MatchInfo matchInfo;

    /**
     * Keeps the application's own metrics, which every match starts from.
     */
    public static void setup(Application application) {
        // Only the first call counts, so the kept metrics are the app's own, from before any match
        // changed them.
        if (matchInfo != null) {
            return;
        }
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        matchInfo = new MatchInfo();
        matchInfo.setScreenWidth(metrics.widthPixels);
        matchInfo.setScreenHeight(metrics.heightPixels);
        matchInfo.setAppDensity(metrics.density);
        matchInfo.setAppDensityDpi(metrics.densityDpi);
        matchInfo.setAppScaledDensity(metrics.scaledDensity);
        matchInfo.setAppXdpi(metrics.xdpi);
    }

    /**
     * @param designSize the design's width in dp
     * @param base       1 to fit the width, else the height
     * @param unit       0 for dp
     */
    public static void match(Context context, float designSize, int base, int unit) {
        // match changes the context's metrics in place; setup must have run first.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density is pixels per dp: a 1080 px width over a 360 dp design gives 3.0, and densityDpi
        // 480.
        float density = (base == 1 ? matchInfo.getScreenWidth() : matchInfo.getScreenHeight()) / designSize;
        metrics.density = density;
        metrics.densityDpi = (int) (density * 160);
        // The user's font scale is kept: an app at 2.0 density and 2.3 scaledDensity gets 3.45
        // here.
        metrics.scaledDensity = density * matchInfo.getAppScaledDensity() / matchInfo.getAppDensity();
    }
}
