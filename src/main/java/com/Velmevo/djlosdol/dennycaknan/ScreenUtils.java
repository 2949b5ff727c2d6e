/*
 * Screen-size helpers for layout choices: one reads the configured smallest width in dp, the other
 * the shorter pixel side of the display.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * A tablet-sized screen: its smallest width is 600dp or more.
     */
    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels when it is held upright, so a list laid across a wide screen in
     * landscape is wider than it.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the same in either orientation: a 1200x800 px display gives 800.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
