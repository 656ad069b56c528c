/*
 * One GpsTrackSmoother output: speed, median-smoothed coordinates and the fix timestamp.
 */
package com.gallevo.sdk.utilities;

public final class SmoothedGpsPoint {
    public double speed;
    public double smoothedLatitude;
    public double smoothedLongitude;
    public long timestamp;
}
