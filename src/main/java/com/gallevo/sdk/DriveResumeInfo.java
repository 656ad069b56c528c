/*
 * Identifies a drive that resumed after a gap, with the gap's bounds in milliseconds.
 */
package com.gallevo.sdk;

import java.io.Serializable;

public final class DriveResumeInfo implements Serializable {
  public String driveId;
  public long startTimeMillis;
  public String trackingId;
  public String sessionId;
  /** The span of the drive for which no data was recorded. */
  public long driveGapStartTimestampMillis;
  public long driveGapEndTimestampMillis;
}
