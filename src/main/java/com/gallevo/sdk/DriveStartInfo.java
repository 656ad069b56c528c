/*
 * Identifies a newly started drive: its start time, its tracking and session ids, and its first
 * known location.
 */
package com.gallevo.sdk;

import java.io.Serializable;

public final class DriveStartInfo implements Serializable {
  /** The drive start time in milliseconds as a decimal string. */
  public String driveId;
  public long startTimeMillis;
  public String trackingId;
  public String sessionId;
  /** Null when the drive ends before its first GPS point. */
  public LocationPoint startLocation;
}
