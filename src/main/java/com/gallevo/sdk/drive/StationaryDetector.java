package com.gallevo.sdk.drive;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.SpeedTracker;

public final class StationaryDetector {

  private final SpeedTracker speedTracker;

  // Stored Values
  private boolean stationary = false;
  private long stationarySinceMillis = -1;

  public StationaryDetector(long startTimestamp) {
    this.speedTracker = new SpeedTracker(startTimestamp, 10);
  }

  // update takes a new GPS update and marks the device as stationary
  // once the tracked value falls below the threshold.
  public synchronized void update(GPS gps) {
    speedTracker.update(gps);
    double displacement = speedTracker.speed;
    long timestamp = speedTracker.timestamp;
    // A negative tracked value is excluded. Nothing in this class sets stationary back to false,
    // and stationarySinceMillis holds the latest qualifying timestamp, not the first.
    if (displacement >= 0 && displacement < 200.0) {
      stationary = true;
      stationarySinceMillis = timestamp;
    }
  }

  /**
   * Synchronized with update, so a reader on another thread sees its last write.
   */
  public synchronized boolean isStationary() {
    return stationary;
  }
}
