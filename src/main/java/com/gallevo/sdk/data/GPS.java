/*
 * An immutable location fix made through its Builder, whose -1 defaults mark a missing course,
 * accuracy or speed. It computes the great-circle distance to another fix through GeoUtils, and an
 * average speed from that distance and the time gap.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Keep;

import com.gallevo.sdk.utilities.GeoUtils;

/**
 * One location fix. Fields are final and the constructor is private, so instances come from
 * Builder. course and rawSpeed are -1 when the fix has none, and horizontalAccuracy likewise.
 */
public class GPS extends DataPoint {
  public final double latitude;
  public final double longitude;
  public final int altitude;
  public final int course;
  public final double horizontalAccuracy;
  public final double rawSpeed;

  private GPS(Builder b) {
    // timestamp is inherited from DataPoint and is assigned here, so the builder is its only
    // source.
    this.timestamp = b.timestamp;
    this.latitude = b.latitude;
    this.longitude = b.longitude;
    this.altitude = b.altitude;
    this.course = b.course;
    this.horizontalAccuracy = b.horizontalAccuracy;
    this.rawSpeed = b.rawSpeed;
  }

  /**
   * Great-circle distance in meters.
   */
  public double distanceFrom(GPS other) {
    return GeoUtils.distanceMeters(latitude, longitude, other.latitude, other.longitude);
  }

  /**
   * Distance over elapsed time, in m/s, in either time order. Fixes with the same timestamp give
   * Infinity, or NaN when they are also at the same place.
   */
  public double estimatedAverageSpeedFrom(GPS other) {
    // For example, fixes 100 m and 2000 ms apart give 100 / 2.0 = 50 m/s; the absolute difference
    // makes their order irrelevant.
    return distanceFrom(other) / (Math.abs(timestamp - other.timestamp) / 1000.0);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GPS)) return false;

    GPS gps = (GPS) o;

    return super.equals(o) &&
        latitude == gps.latitude &&
        longitude == gps.longitude &&
        altitude == gps.altitude &&
        course == gps.course &&
        horizontalAccuracy == gps.horizontalAccuracy &&
        rawSpeed == gps.rawSpeed;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + Double.valueOf(latitude).hashCode();
    result = 31 * result + Double.valueOf(longitude).hashCode();
    result = 31 * result + altitude;
    result = 31 * result + course;
    result = 31 * result + Double.valueOf(horizontalAccuracy).hashCode();
    result = 31 * result + Double.valueOf(rawSpeed).hashCode();
    return result;
  }

  @Override
  public int uploadSizeBytes() {
    return 48;
  }

  @Keep
  public static Class<?> getBuilderClass() {
    return GPS.Builder.class;
  }

  /**
   * Public mutable fields; each build() creates a new GPS.
   */
  public static class Builder implements DataPointBuilder<GPS> {
    public long timestamp;
    public double latitude;
    public double longitude;
    public int altitude;
    /**
     * Defaults of -1 mean unset, so a builder that never sets course, accuracy or speed yields a
     * fix without them; timestamp, position and altitude default to 0.
     */
    public int course = -1;
    public double horizontalAccuracy = -1;
    public double rawSpeed = -1;

    @Override
    public GPS build() {
      return new GPS(this);
    }
  }
}
