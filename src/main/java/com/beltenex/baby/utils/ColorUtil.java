package com.beltenex.baby.utils;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public class ColorUtil {

    private ColorUtil() {
    }

    /** An ARGB colour from red, green, blue and alpha components in the range 0..1. */
    public static int colorWithRGB(float red, float green, float blue, float alpha) {
        return Color.argb(toByte(alpha), toByte(red), toByte(green), toByte(blue));
    }

    private static int toByte(float component) {
        float clamped = Math.max(0f, Math.min(1f, component));
        return Math.round(clamped * 255f);
    }
}
