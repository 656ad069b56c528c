/*
 * Watches GPS fixes during a trip and dispatches a HardBrake event when the estimated acceleration
 * is strongly negative. Each fix goes through AggressiveAccelerationDetector's shared window and
 * estimate helpers, and the result is graded into severity 1 or 2. The window and the last
 * dispatched event are per-instance state, and stop clears both so the next trip starts fresh.
 * Motion samples are ignored.
 */
package com.gallevo.sdk.detection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SensorAvailability;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.thrift.ZDREventType;

import java.util.LinkedList;


/**
 * The braking twin of AggressiveAccelerationDetector: the same five-fix estimate, reported when it
 * is a deceleration. magnitude_mps2 keeps the negative sign; GallevoEventHelper grades its absolute
 * value.
 */
public final class HardBrakeDetector extends EventDetector {

  /**
   * Holds the fixes accepted by addToWindow; estimate and get(2) read from it.
   */
  LinkedList<GPS> recentGps = new LinkedList<GPS>();
  Event lastDispatchedEvent;

  public HardBrakeDetector(DataPointStore pointStore,
                           LocalBroadcastManager broadcastManager,
                           long tripStartTimestamp) {
    super(pointStore, broadcastManager, tripStartTimestamp);
  }

  // Like aggressive acceleration, hard braking needs only the GPS provider.
  public static boolean hasRequiredSensors(SensorAvailability sensorAvailability) {
    return sensorAvailability.isAvailable(android.location.LocationManager.GPS_PROVIDER);
  }

  @Override
  public final void onGps(GPS signal) {
    // Same fix filter and five-fix window as the acceleration twin.
    if (!AggressiveAccelerationDetector.addToWindow(recentGps, signal)) return;

    // The same five-fix estimate as the twin; a braking estimate is negative.
    double ax = AggressiveAccelerationDetector.estimate(recentGps);
    // A positive estimate is acceleration and belongs to the other detector. An estimate of
    // exactly zero passes this check but falls below neither threshold.
    if (ax > 0.0) return;
    // The middle fix of the five supplies the event's time and position.
    GPS point2 = recentGps.get(2);

    int severity = 0;
    // Severity 2 below -4.45 m/s², 1 below -3.14, otherwise no event.
    if (ax < -4.45)
      severity = 2;
    else if (ax < -3.14)
      severity = 1;

    if (severity <= 0) return;

    long timestamp = point2.timestamp;
    // Suppresses events within 2500 ms of the previously dispatched one.
    if (null != lastDispatchedEvent && timestamp - lastDispatchedEvent.timestamp < 2500) return;

    Event event = AggressiveAccelerationDetector.newEvent(
        ZDREventType.HardBrake, timestamp, point2, severity, ax);
    lastDispatchedEvent = event;
    dispatch(event);
  }

  @Override
  public final void onMotion(Motion motionData) {
  }

  @Override
  public final void stop(long tripEndTimestamp) {
    // Clearing both lets the detector be reused without a stale window or a leftover suppression
    // window.
    recentGps.clear();
    lastDispatchedEvent = null;
  }
}
