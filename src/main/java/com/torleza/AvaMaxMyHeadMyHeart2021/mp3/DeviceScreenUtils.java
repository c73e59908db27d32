package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.content.Context;

final class DeviceScreenUtils {
    private DeviceScreenUtils() {
    }

    /**
     * Determine if the device is a tablet: its smallest screen width is 600dp or more.
     */
    static boolean isTablet(final Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Get the screen width in pixels.
     */
    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
