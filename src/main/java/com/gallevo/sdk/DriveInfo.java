/*
 * A finished drive's ids, times, distance, speeds, waypoints, events and score, all Serializable.
 */
package com.gallevo.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An invalid drive carries only its ids, timestamps and isValid; the rest keep these defaults.
 */
public final class DriveInfo implements Serializable {
  public String driveId;
  public long startTimeMillis;
  public long endTimeMillis;
  public String trackingId;
  public String sessionId;
  public boolean isValid;
  public double distanceMeters;
  public double averageSpeed;
  public double maxSpeed;
  public List<LocationPoint> waypoints;
  /**
   * events and score start non-null, so readers of an invalid drive see an empty list and a zero
   * score; waypoints stays null.
   */
  public List<GallevoEvent> events = new ArrayList<>();
  public Score score = new Score();

  public static final class Score implements Serializable {
    /** The drive score rounded to the nearest int. */
    public int gallevoScore;
  }
}
