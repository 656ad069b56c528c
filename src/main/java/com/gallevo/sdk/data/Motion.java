/*
 * Immutable motion sample holding acceleration, gyroscope, roll/pitch/yaw, quaternion and
 * proximity values plus a timestamp. New instances come from MotionBuilder, because the full
 * constructor is private, or from the copy constructor. Equality and hashing extend the
 * timestamp-only rules of DataPoint to every field. The upload map starts from the reflected base
 * map, then replaces the double readings with ints scaled by one million and drops the quaternion
 * entries. getBuilderClass returns the builder type so it can be found reflectively.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Keep;

import java.util.Map;

public class Motion extends DataPoint {
  public final double accelerationX;
  public final double accelerationY;
  public final double accelerationZ;
  public final double gyroscopeX;
  public final double gyroscopeY;
  public final double gyroscopeZ;
  public final double roll;
  public final double pitch;
  public final double yaw;
  public final boolean proximity;
  public final double quaternionX;
  public final double quaternionY;
  public final double quaternionZ;
  public final double quaternionW;

  /**
   * The parameter order differs from the field order: the quaternion values come before proximity
   * and the timestamp comes last, and buildMotion passes its arguments in exactly this order, so a
   * change here must be made there too.
   */
  private Motion(double accelerationX, double accelerationY, double accelerationZ,
      double gyroscopeX, double gyroscopeY, double gyroscopeZ, double roll, double pitch,
      double yaw, double quaternionX, double quaternionY,
      double quaternionZ, double quaternionW, boolean proximity, long timestamp) {
    this.accelerationX = accelerationX;
    this.accelerationY = accelerationY;
    this.accelerationZ = accelerationZ;
    this.gyroscopeX = gyroscopeX;
    this.gyroscopeY = gyroscopeY;
    this.gyroscopeZ = gyroscopeZ;
    this.roll = roll;
    this.pitch = pitch;
    this.yaw = yaw;
    this.quaternionX = quaternionX;
    this.quaternionY = quaternionY;
    this.quaternionZ = quaternionZ;
    this.quaternionW = quaternionW;
    this.proximity = proximity;
    this.timestamp = timestamp;
  }

  public Motion(Motion motion) {
    // super(motion) copies the timestamp, and every other field is copied here, so a new field
    // needs a line in this constructor as well.
    super(motion);
    this.accelerationX = motion.accelerationX;
    this.accelerationY = motion.accelerationY;
    this.accelerationZ = motion.accelerationZ;
    this.gyroscopeX = motion.gyroscopeX;
    this.gyroscopeY = motion.gyroscopeY;
    this.gyroscopeZ = motion.gyroscopeZ;
    this.roll = motion.roll;
    this.pitch = motion.pitch;
    this.yaw = motion.yaw;
    this.quaternionW = motion.quaternionW;
    this.quaternionX = motion.quaternionX;
    this.quaternionY = motion.quaternionY;
    this.quaternionZ = motion.quaternionZ;
    this.proximity = motion.proximity;
  }

  @Override
  public boolean equals(Object o) {
    // The instanceof test also rejects null, and super.equals then compares timestamps before the
    // per-field == checks run.
    if (!(o instanceof Motion)) return false;

    Motion motion = (Motion) o;

    return super.equals(o) &&
        accelerationX == motion.accelerationX &&
        accelerationY == motion.accelerationY &&
        accelerationZ == motion.accelerationZ &&
        gyroscopeX == motion.gyroscopeX &&
        gyroscopeY == motion.gyroscopeY &&
        gyroscopeZ == motion.gyroscopeZ &&
        roll == motion.roll &&
        pitch == motion.pitch &&
        yaw == motion.yaw &&
        proximity == motion.proximity &&
        quaternionX == motion.quaternionX &&
        quaternionY == motion.quaternionY &&
        quaternionZ == motion.quaternionZ &&
        quaternionW == motion.quaternionW;
  }

  @Override
  public int hashCode() {
    // Each field's hash is XOR-ed into the timestamp hash, so the result does not depend on which
    // field holds a value; for example, swapping roll and pitch gives the same hash.
    int result = super.hashCode();

    result ^= ((Double) accelerationX).hashCode();
    result ^= ((Double) accelerationY).hashCode();
    result ^= ((Double) accelerationZ).hashCode();
    result ^= ((Double) gyroscopeX).hashCode();
    result ^= ((Double) gyroscopeY).hashCode();
    result ^= ((Double) gyroscopeZ).hashCode();
    result ^= ((Double) roll).hashCode();
    result ^= ((Double) pitch).hashCode();
    result ^= ((Double) yaw).hashCode();
    result ^= ((Boolean) proximity).hashCode();
    result ^= ((Double) quaternionX).hashCode();
    result ^= ((Double) quaternionY).hashCode();
    result ^= ((Double) quaternionZ).hashCode();
    result ^= ((Double) quaternionW).hashCode();
    return result;
  }

  @Override
  public int uploadSizeBytes() {
    // A fixed 45 bytes is returned whatever the field values are.
    return 45;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> map = super.asMapForUpload();

    // Sensor values are uploaded as ints scaled by 1e6; quaternions are not uploaded.
    map.put("accelerationX", (int) (accelerationX * 1e6));
    // The cast truncates toward zero, so 0.1234567 becomes 123456.7 and then 123456, and values
    // beyond about ±2147.48 saturate at Integer.MAX_VALUE or MIN_VALUE.
    map.put("accelerationY", (int) (accelerationY * 1e6));
    map.put("accelerationZ", (int) (accelerationZ * 1e6));
    map.put("gyroscopeX", (int) (gyroscopeX * 1e6));
    map.put("gyroscopeY", (int) (gyroscopeY * 1e6));
    map.put("gyroscopeZ", (int) (gyroscopeZ * 1e6));
    map.put("roll", (int) (roll * 1e6));
    map.put("pitch", (int) (pitch * 1e6));
    map.put("yaw", (int) (yaw * 1e6));
    map.put("proximity", proximity);
    // The quaternions are public doubles and can arrive in the reflected base map, so they are
    // removed here; removing a key that is absent changes nothing.
    map.remove("quaternionX");
    map.remove("quaternionY");
    map.remove("quaternionZ");
    map.remove("quaternionW");

    return map;
  }

  public double accelerationXYMagnitude() {
    // Magnitude in the X-Y plane only, ignoring Z: for example, x = 3 and y = 4 give 5.
    return Math.sqrt(Math.pow(this.accelerationX, 2) + Math.pow(this.accelerationY, 2));
  }

  @Keep
  public static Class<?> getBuilderClass() {
    return Motion.MotionBuilder.class;
  }

  // MotionBuilder class
  public static class MotionBuilder implements DataPointBuilder {
    /**
     * The builder fields are plain mutable values that default to 0 or false, so any field left
     * unset, including the timestamp, is built as zero.
     */
    public double accelerationX;
    public double accelerationY;
    public double accelerationZ;
    public double gyroscopeX;
    public double gyroscopeY;
    public double gyroscopeZ;
    public double roll;
    public double pitch;
    public double yaw;
    public double quaternionX;
    public double quaternionY;
    public double quaternionZ;
    public double quaternionW;
    public long timestamp;
    public boolean proximity;

    /**
     * The raw DataPointBuilder type makes this return DataPoint; callers that need a Motion
     * without a cast use buildMotion.
     */
    @Override
    public DataPoint build() {
      return buildMotion();
    }

    /**
     * Each call creates a new Motion from the current field values, so the builder can be changed
     * and reused without affecting Motions it already built.
     */
    public Motion buildMotion() {
      return new Motion(accelerationX, accelerationY, accelerationZ, gyroscopeX,
          gyroscopeY, gyroscopeZ, roll, pitch, yaw, quaternionX, quaternionY, quaternionZ,
          quaternionW, proximity, timestamp);
    }
  }
}
