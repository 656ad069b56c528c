package com.gallevo.sdk.drive;

public final class DriveDetectionThresholds {
  // max duration to wait before assuming not in drive
  public static int driveEndingTimeoutSeconds = 5 * 60;
  /**
   * 2 * 60 * 1000 + 30 * 1000 = 150,000 ms.
   */
  public static int maxDriveStartWaitMillis = 2 * 60 * 1000 + 30 * 1000;
}
