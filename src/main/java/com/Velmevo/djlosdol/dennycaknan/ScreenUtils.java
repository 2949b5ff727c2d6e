package com.Velmevo.djlosdol.dennycaknan;

import android.content.Context;

public class ScreenUtils {

    /**
     * A tablet-sized screen: its smallest width is 600dp or more.
     */
    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
