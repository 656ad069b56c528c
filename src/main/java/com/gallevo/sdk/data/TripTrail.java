/*
 * Stores one path point as a DataPoint with a position, an integer course and a speed limit flag.
 * getTripTrailPoint builds a point from a GPS fix, and equality and hashing cover all fields plus
 * the base.
 */
package com.gallevo.sdk.data;

import java.util.Arrays;

/**
 * One point of a trip's drawn path. isSpeedLimitPoint marks the points chosen for speed limit
 * lookups.
 */
public class TripTrail extends DataPoint {
  public double latitude;
  public double longitude;
  public int course;
  public boolean isSpeedLimitPoint;

  /**
   * Copies time, position and course from the fix; isSpeedLimitPoint stays false until the caller
   * sets it.
   */
  public static TripTrail getTripTrailPoint(GPS gps) {
    TripTrail point = new TripTrail();
    point.timestamp = gps.timestamp;
    point.latitude = gps.latitude;
    point.longitude = gps.longitude;
    point.course = gps.course;
    return point;
  }

  @Override
  public int uploadSizeBytes() {
    return 29;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TripTrail)) return false;

    TripTrail trail = (TripTrail) o;

    return super.equals(o) &&
        latitude == trail.latitude &&
        longitude == trail.longitude &&
        course == trail.course &&
        isSpeedLimitPoint == trail.isSpeedLimitPoint;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {super.hashCode(), latitude, longitude, course,
        isSpeedLimitPoint});
  }
}
