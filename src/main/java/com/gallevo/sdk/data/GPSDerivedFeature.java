/*
 * Holds one derived GPS sample as public fields on top of the DataPoint base. It reports a
 * constant upload size, and equality is by value, which also requires the base fields to match.
 */
package com.gallevo.sdk.data;

import java.util.Arrays;

/**
 * A median-smoothed position from a window of GPS fixes, with the course computed from its
 * neighbours (degrees) and the raw speed (m/s) of the window's middle fix.
 */
public class GPSDerivedFeature extends DataPoint {
  public double smoothedLatitude;
  public double smoothedLongitude;
  public double computedCourse;
  public double rawSpeed;

  @Override
  public int uploadSizeBytes() {
    // A constant, so it does not vary with the field values.
    return 40;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GPSDerivedFeature)) return false;

    GPSDerivedFeature feature = (GPSDerivedFeature) o;

    // Doubles are compared with ==, so a NaN field makes the point unequal even to itself.
    return super.equals(o) &&
        smoothedLatitude == feature.smoothedLatitude &&
        smoothedLongitude == feature.smoothedLongitude &&
        computedCourse == feature.computedCourse &&
        rawSpeed == feature.rawSpeed;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {super.hashCode(), smoothedLatitude, smoothedLongitude,
        computedCourse, rawSpeed});
  }
}
