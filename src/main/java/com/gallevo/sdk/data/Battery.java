/*
 * A timestamped battery percentage with a fixed upload size of 12 bytes; equality and hash add the
 * level to DataPoint's.
 */
package com.gallevo.sdk.data;

/**
 * Battery charge in percent.
 */
public class Battery extends DataPoint {
  public int batteryLevel;

  @Override
  public int uploadSizeBytes() {
    return 12;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Battery)) return false;
    return super.equals(o) && batteryLevel == ((Battery) o).batteryLevel;
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + batteryLevel;
  }
}
