/*
 * Reason strings passed to TripManager.stopDrive when a trip ends. StopState passes TEARDOWN,
 * while other states hand on a reason stored under kTripEndReason in their metadata.
 */
package com.gallevo.sdk.drive;

/**
 * All possible trip end reasons
 *
 */
public final class EndReason {
  public static String AUTO_OFF = "AutoOff";
  public static String MANUAL_STOP = "ManualStop";
  public static String MANUAL_START = "ManualStart";
  public static String TEARDOWN = "Teardown";
  public static String WALKING_ACTIVITY = "WalkingActivity";
  public static String WALKING_DETECTOR = "WalkingDetector";
  public static String DRIVE_TIMEOUT = "DriveTimeout";
  public static String PARTIAL_TRIP = "PartialTrip";
  public static String INVALID_TRIP = "InvalidTrip";
  public static String LOW_DISPLACEMENT = "LowDisplacement";
}
