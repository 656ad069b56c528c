/*
 * Wraps one three-axis accelerometer reading in a DataPoint. It has a copy constructor, a
 * Euclidean magnitude helper, a constant upload size and field-by-field equality that includes the
 * base.
 */
package com.gallevo.sdk.data;

import java.util.Arrays;

/**
 * One accelerometer sample in m/s^2, gravity included.
 */
public class RawAccelerometer extends DataPoint {
  public double accelerationX;
  public double accelerationY;
  public double accelerationZ;

  public RawAccelerometer() {
  }

  public RawAccelerometer(RawAccelerometer accelerometer) {
    super(accelerometer);
    this.accelerationX = accelerometer.accelerationX;
    this.accelerationY = accelerometer.accelerationY;
    this.accelerationZ = accelerometer.accelerationZ;
  }

  public double accelerationXYZMagnitude() {
    // Euclidean norm of the three axes. For example, 0, 0 and 9.81 give 9.81, and 3, 4 and 0 give
    // 5.
    return Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY
        + accelerationZ * accelerationZ);
  }

  @Override
  public int uploadSizeBytes() {
    return 32;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RawAccelerometer)) return false;

    RawAccelerometer accelerometer = (RawAccelerometer) o;

    return super.equals(o) &&
        accelerationX == accelerometer.accelerationX &&
        accelerationY == accelerometer.accelerationY &&
        accelerationZ == accelerometer.accelerationZ;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {super.hashCode(), accelerationX, accelerationY,
        accelerationZ});
  }
}
