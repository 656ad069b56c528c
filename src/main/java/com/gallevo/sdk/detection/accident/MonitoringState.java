/*
 * An idle state that ignores GPS fixes and trip ends and waits for a hard impact. A sample of at
 * least 3 g starts a check. It needs a sample of at least 2 g in the second up to it, and a
 * pre-impact speed of at least maxPreSpeedMps. Only then does it hand over to an
 * AccidentVotingState timed at that 2 g sample.
 */
package com.gallevo.sdk.detection.accident;

import com.gallevo.sdk.detection.AccidentDetector;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.RawAccelerometer;

import java.util.LinkedList;
import java.util.ListIterator;

public final class MonitoringState extends DetectionState {
  public MonitoringState(
      AccidentDetector engine,
      DetectionConfig config) {
    super(engine, config);
  }

  @Override
  public DetectionState onGps(GPS gps) {
    return this;
  }

  @Override
  public DetectionState onAccelerometer(RawAccelerometer accel) {
    // The negated >= also keeps monitoring when the magnitude is NaN.
    if (!(accel.accelerationXYZMagnitude() >= 3 * 9.81)) {
      return this;
    }

    long tForce = accel.timestamp;
    RawAccelerometer matchingHighAccel = null;
    {
      // look for a matching high acceleration in the second before this one
      long maxTime = tForce;
      long minTime = tForce - 1000;
      LinkedList<RawAccelerometer> points = engine.getAccelPoints().getPoints();
      // The scan goes backwards from the end of the queue's list and takes the first sample that
      // qualifies.
      ListIterator<RawAccelerometer> iterator = points.listIterator(points.size());
      while (iterator.hasPrevious()) {
        RawAccelerometer point = iterator.previous();
        if (point.timestamp > maxTime || point.timestamp < minTime ||
            !(point.accelerationXYZMagnitude() >= 2 * 9.81)) {
          continue;
        }
        matchingHighAccel = point;
        break;
      }
    }
    if (matchingHighAccel == null) {
      return this;
    }

    // This fix, from the 10 s before the sample, is the fallback source of pre-impact speed.
    GPS gpsPoint = findGpsNear(accel.timestamp - 10000, accel.timestamp);

    long start = accel.timestamp - 5000;
    long end = accel.timestamp;
    long duration = end - start;
    GPS maxRawSpeedGps = null;
    double maxRawSpeed = -1;
    // Among fixes from the 5 s before the sample, the fastest replaces the fallback unless its
    // speed is negative. The scan stops at the first fix before that window.
    for (GPS recent : engine.getGpsPoints().getPoints()) {
      long diff = recent.timestamp - start;
      if (diff < 0) {
        break;
      }
      if (diff <= duration && recent.rawSpeed > maxRawSpeed) {
        maxRawSpeed = recent.rawSpeed;
        maxRawSpeedGps = recent;
      }
    }
    if (maxRawSpeedGps != null && !(maxRawSpeedGps.rawSpeed < 0)) {
      gpsPoint = maxRawSpeedGps;
    }
    // For example, with the default 9.0, a best fix at 8.5 keeps monitoring, while 12 starts
    // voting with that fix as startGps.
    if (gpsPoint == null || gpsPoint.rawSpeed < config.maxPreSpeedMps) {
      return this;
    } else {
      return new AccidentVotingState(engine, config, matchingHighAccel.timestamp, gpsPoint);
    }
  }

  @Override
  public DetectionState onTripEnd(long timestampMillis) {
    return this;
  }
}
