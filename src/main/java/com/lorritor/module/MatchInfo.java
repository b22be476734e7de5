/*
 * Plain mutable holder for two integer screen dimensions and four float density figures, each read
 * and written only through its own getter and setter. Nothing is derived, validated or kept in
 * step between fields, and toString prints all six for logging.
 */
package com.lorritor.module;

public class MatchInfo {

    /**
     * Both dimensions stay 0 until their setters run, and no setter rejects zero or negative
     * values.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * The four floats are independent, so setting one never updates another and a caller must keep
     * them consistent itself.
     */
    private float appDensity;
    private float appDensityDpi;
    private float appScaledDensity;
    private float appXdpi;

    public float getAppDensity() {
        return appDensity;
    }

    public float getAppDensityDpi() {
        return appDensityDpi;
    }

    public float getAppScaledDensity() {
        return appScaledDensity;
    }

    public float getAppXdpi() {
        return appXdpi;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setAppDensity(float appDensity){
        this.appDensity = appDensity;
    }
    public void setAppDensityDpi(float appDensityDpi) {
        this.appDensityDpi = appDensityDpi;
    }

    public void setAppScaledDensity(float appScaledDensity) {
        this.appScaledDensity = appScaledDensity;
    }

    public void setAppXdpi(float appXdpi) {
        this.appXdpi = appXdpi;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, and unset floats show as 0.0.
        return "MatchInfo{" +
                "screenWidth=" + screenWidth +
                ", screenHeight=" + screenHeight +
                ", appDensity=" + appDensity +
                ", appDensityDpi=" + appDensityDpi +
                ", appScaledDensity=" + appScaledDensity +
                ", appXdpi=" + appXdpi +
                '}';
    }
}
