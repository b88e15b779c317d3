package com.rentevio.drawing.util;

import android.content.res.Resources;
import android.graphics.Color;

import java.util.Locale;

/**
 * Unit and colour helpers of the drawing library. They need no Context, so static initialisers
 * can use them.
 */
public final class ColorUtils {

    /**
     * A stroke point that moves no more than this many pixels on both axes is dropped.
     */
    public static final float moveThreshold = dpToPx(1);

    /**
     * Converts dp to pixels with the system display density.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The colour as "#AARRGGBB", which parseColor reads back.
     */
    public static String toColorString(int color) {
        return String.format(Locale.US, "#%08X", color);
    }

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
