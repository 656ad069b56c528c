/*
 * Copies a RawAccelerometer into the accident type; the no-argument constructor leaves fields at
 * their defaults.
 */
package com.gallevo.sdk.data;

/**
 * An accelerometer sample kept around an accident, in its own table and upload type.
 */
public class AccidentRawAccelerometer extends RawAccelerometer {
  public AccidentRawAccelerometer() {
  }

  public AccidentRawAccelerometer(RawAccelerometer accelerometer) {
    super(accelerometer);
  }
}
