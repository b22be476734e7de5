/*
 * Holds a shadow's settings behind chainable setters, each returning this same object so that they
 * can be written as one expression. ShadowViewDrawable reads the package-private fields directly.
 */
package com.lorritor.widget.shadow;

/**
 * What a ShadowViewDrawable draws: the shadow's colour, offset, blur radius and sides.
 */
public class ShadowProperty {
    /**
     * Each side has its own hex digit, so sides combine with |; shadowSide starts with all four.
     */
    public static final int LEFT = 0x0001;
    public static final int TOP = 0x0010;
    public static final int RIGHT = 0x0100;
    public static final int BOTTOM = 0x1000;

    int shadowColor;
    int shadowDy;
    int shadowRadius;
    int shadowSide = LEFT | TOP | RIGHT | BOTTOM;

    public ShadowProperty setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        return this;
    }

    public ShadowProperty setShadowDy(int shadowDy) {
        this.shadowDy = shadowDy;
        return this;
    }

    public ShadowProperty setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
        return this;
    }

    public ShadowProperty setShadowSide(int shadowSide) {
        this.shadowSide = shadowSide;
        return this;
    }
}
