/*
 * Records one band of a drive as a DataPoint, with an end time, start and end coordinates, and the
 * maximum and average speed. It reports a constant upload size, and equality and hashing cover the
 * base plus every field.
 */
package com.gallevo.sdk.data;

import java.util.Arrays;

/**
 * A stretch of a drive whose smoothed speed stayed within one 5 mph band. Speeds are in m/s.
 */
public class SpeedBand extends DataPoint {
  public long timestampEnd;
  public double latitudeStart;
  public double longitudeStart;
  public double latitudeEnd;
  public double longitudeEnd;
  public double maxSpeed;
  public double averageSpeed;

  @Override
  public int uploadSizeBytes() {
    return 64;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SpeedBand)) return false;

    SpeedBand band = (SpeedBand) o;

    // Every field must match, so two bands with the same start but different ends are unequal.
    return super.equals(o) &&
        timestampEnd == band.timestampEnd &&
        latitudeStart == band.latitudeStart &&
        longitudeStart == band.longitudeStart &&
        latitudeEnd == band.latitudeEnd &&
        longitudeEnd == band.longitudeEnd &&
        maxSpeed == band.maxSpeed &&
        averageSpeed == band.averageSpeed;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {super.hashCode(), timestampEnd, latitudeStart,
        longitudeStart, latitudeEnd, longitudeEnd, maxSpeed, averageSpeed});
  }
}
