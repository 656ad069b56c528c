/*
 * Mutable GPS tracking state: the latest fix, a list of recent speeds, and the last speed seen.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;

import java.util.LinkedList;

public final class GpsTrackingState {

    public GPS gps;
    public LinkedList<Double> recentSpeeds;
    // -1 until a value is set.
    public double lastSpeed;

    public final long getGpsTimestamp() {
        // Returns 0 when no fix has been stored yet.
        return gps != null ? gps.timestamp : 0;
    }

    public GpsTrackingState() {
        recentSpeeds = new LinkedList<Double>();
        lastSpeed = -1.0;
    }

}
