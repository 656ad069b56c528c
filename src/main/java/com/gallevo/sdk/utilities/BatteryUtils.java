package com.gallevo.sdk.utilities;

import android.content.Intent;

public final class BatteryUtils {
    private static int defaultPercent = 15;

    public static int batteryPercent(Intent intent) {
        int intExtra = intent.getIntExtra("scale", 0);
        int intExtra2 = intent.getIntExtra("level", -1);
        // Returns -1 if scale or level is missing. For example, level 37 with scale 50 gives 74.
        if (intExtra == 0 || -1 == intExtra2) {
            return -1;
        }
        return Math.round(intExtra2 * 100.0f / intExtra);
    }
}
