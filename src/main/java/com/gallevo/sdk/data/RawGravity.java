/*
 * Wraps one three-axis gravity reading in a DataPoint. The copy constructor copies the base and
 * all three axes, and equality covers every field, including the base.
 */
package com.gallevo.sdk.data;

import java.util.Arrays;

/**
 * One gravity sensor sample in m/s^2.
 */
public class RawGravity extends DataPoint {
  public double gravityX;
  public double gravityY;
  public double gravityZ;

  public RawGravity() {
  }

  public RawGravity(RawGravity gravity) {
    super(gravity);
    this.gravityX = gravity.gravityX;
    this.gravityY = gravity.gravityY;
    this.gravityZ = gravity.gravityZ;
  }

  @Override
  public int uploadSizeBytes() {
    // The same constant size as RawAccelerometer, which carries the same three doubles.
    return 32;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RawGravity)) return false;

    RawGravity gravity = (RawGravity) o;

    return super.equals(o) &&
        gravityX == gravity.gravityX &&
        gravityY == gravity.gravityY &&
        gravityZ == gravity.gravityZ;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {super.hashCode(), gravityX, gravityY, gravityZ});
  }
}
