/*
 * Turns the level and scale extras of a battery status intent into a rounded percentage.
 */
package com.gallevo.sdk.utilities;

import android.content.Intent;

public final class BatteryUtils {
    private static int defaultPercent = 15;

    public static int batteryPercent(Intent intent) {
        int scale = intent.getIntExtra("scale", 0);
        int level = intent.getIntExtra("level", -1);
        // Returns -1 when either extra is missing; otherwise, e.g., level 45 and scale 50 give 90.
        if (scale == 0 || -1 == level) {
            return -1;
        }
        return Math.round(level * 100.0f / scale);
    }
}
