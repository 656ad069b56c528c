/*
 * Produces millisecond wall-clock timestamps that advance with the monotonic elapsed-realtime
 * clock, anchored to one wall-clock reading taken at class load, so later device clock changes do
 * not shift them.
 */
package com.gallevo.sdk.utilities;

import android.os.SystemClock;

import java.util.Date;

public final class ClockUtils {
    private static long wallClockBaseMillis = 0L;
    private static long elapsedBaseMillis = 0L;

    static {
        wallClockBaseMillis = (new Date()).getTime();
        elapsedBaseMillis = SystemClock.elapsedRealtime();
    }

    public static long getTimestamp() {
        return toWallClock(SystemClock.elapsedRealtime());
    }

    public static long toWallClock(long elapsedRealTime) {
        // Example: bases 1,000,000 and 500 with an elapsed time of 2,500 give 1,002,000.
        return wallClockBaseMillis + (elapsedRealTime - elapsedBaseMillis);
    }
}
