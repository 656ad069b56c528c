/*
 * A snapshot of the drive in progress as Gallevo.getActiveDriveInfo returns it; public mutable
 * fields, not Serializable.
 */
package com.gallevo.sdk;

public final class ActiveDriveInfo {
  public String driveId;
  public long startTimeMillis;
  public double distanceMeters;
  public String trackingId;
  public String sessionId;
  /** Null before the drive's first GPS point. */
  public LocationPoint currentLocation;
  /** -1 when the last GPS point is older than 30 seconds. */
  public double currentSpeed;
}
