package com.valterio.laguindia.fulloffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layouts that adapt to the device.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
