/*
 * One scored driving event within a drive, with its span, endpoints, severity and, for speeding,
 * speed figures.
 */
package com.gallevo.sdk;

import java.io.Serializable;

public final class GallevoEvent implements Serializable {
  /**
   * Its type decides whether speedingInfo is set.
   */
  public GallevoEventType eventType;
  public long startTimestampMillis;
  public long endTimestampMillis;
  public LocationPoint startLocation;
  public LocationPoint endLocation;
  public GallevoEventSeverity severity;
  /** Set only for SPEEDING events. */
  public SpeedingInfo speedingInfo;

  /**
   * Speeds in metres per second; -1 where the event did not carry the value.
   */
  public final class SpeedingInfo implements Serializable {
    public double speedLimit;
    public double maxSpeed;
    public double avgSpeed;
  }
}
