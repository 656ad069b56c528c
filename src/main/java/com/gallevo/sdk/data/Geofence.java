/*
 * Describes one circular fence as an id, a center and a radius on a DataPoint. It reports a
 * constant upload size, and equality is field by field, including the base fields.
 */
package com.gallevo.sdk.data;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * A circular fence around the last known location; stored with the time it was exited.
 */
public class Geofence extends DataPoint {
  public String id;
  public double centerLatitude;
  public double centerLongitude;
  // Meters.
  public double radius;

  @Override
  public int uploadSizeBytes() {
    return 64;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Geofence)) return false;

    Geofence geofence = (Geofence) o;

    // TextUtils.equals treats two null ids as equal, and a null id as different from a non-null
    // one.
    return super.equals(o) &&
        TextUtils.equals(id, geofence.id) &&
        centerLatitude == geofence.centerLatitude &&
        centerLongitude == geofence.centerLongitude &&
        radius == geofence.radius;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {super.hashCode(), id, centerLatitude, centerLongitude,
        radius});
  }
}
