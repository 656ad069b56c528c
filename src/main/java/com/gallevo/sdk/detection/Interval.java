/*
 * A mutable holder for a span in milliseconds and its optional end fixes. startAt sets only the
 * start side, leaving endTime and endPoint for the caller.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.GPS;

/**
 * A span of time in milliseconds, with the GPS fixes at its ends where they are known.
 */
public final class Interval {
  public long startTime;
  public long endTime;
  public GPS startPoint;
  public GPS endPoint;

  // Opens the interval at the fix's time and position.
  public void startAt(GPS gps) {
    startTime = gps.timestamp;
    startPoint = gps;
  }
}
