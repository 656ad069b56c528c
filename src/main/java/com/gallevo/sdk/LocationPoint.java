/*
 * A latitude and longitude pair, serializable inside drive, event and accident objects.
 */
package com.gallevo.sdk;

import java.io.Serializable;

public final class LocationPoint implements Serializable {
  public double latitude;
  public double longitude;

  public LocationPoint(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
