/*
 * Keeps GPS fixes in a time-ordered window. update adds a fix through addGps, which trims old
 * fixes, then refreshes the public timestamp, durationSeconds and speed fields from the window's
 * two ends. Both methods lock on the tracker.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;

import java.util.LinkedList;

/**
 * Tracks how far the device moved within a sliding window of GPS fixes. speed is the straight-line
 * distance in metres from the window's oldest fix to its newest (metres per window); it stays -1
 * until a fix arrives one full window after the start time, since a shorter track cannot show low
 * displacement. timestamp is the newest fix's time and durationSeconds the span of the window's
 * fixes, so timestamp - durationSeconds * 1000 is the window's start.
 */
public class SpeedTracker {
    private final long startTimestamp;
    private final long windowMillis;
    private final LinkedList<GPS> window = new LinkedList<GPS>();

    public double speed = -1;
    public long timestamp = -1;
    public long durationSeconds = 0;

    public SpeedTracker(long startTimestamp, int windowMinutes) {
        this.startTimestamp = startTimestamp;
        // Five minutes gives 300000 ms. The long literal keeps the final product in long
        // arithmetic.
        this.windowMillis = windowMinutes * 60 * 1000L;
    }

    public synchronized void update(GPS gps) {
        addGps(gps);
        GPS oldest = window.getFirst();
        GPS newest = window.getLast();
        timestamp = newest.timestamp;
        durationSeconds = (newest.timestamp - oldest.timestamp) / 1000;
        // With a 5-minute window started at t0, a fix at t0 + 299000 still leaves speed at -1,
        // while a fix at t0 + 300000 sets the displacement.
        speed = newest.timestamp - startTimestamp >= windowMillis ? newest.distanceFrom(oldest) : -1;
    }

    // Fixes are expected in time order; those older than one window before the newest drop out.
    public synchronized void addGps(GPS gps) {
        window.add(gps);
        // With a 5-minute window and a fix every minute, the fix at t0 + 360000 drops the one at
        // t0. It keeps t0 + 60000, which is exactly 300000 ms older, so durationSeconds becomes
        // 300.
        while (gps.timestamp - window.getFirst().timestamp > windowMillis) {
            window.removeFirst();
        }
    }
}
