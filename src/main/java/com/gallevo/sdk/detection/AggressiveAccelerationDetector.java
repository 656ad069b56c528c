/*
 * Flags hard speed-ups from GPS fixes. onGps passes each fix through addToWindow, which keeps a
 * sliding window of five accepted fixes. Once the window is full, estimate derives a trimmed-mean
 * acceleration centred on the third fix. A value above 3.14 becomes a severity 1 event and one
 * above 4.45 a severity 2 event, built by newEvent at that middle fix; an event less than 2500 ms
 * after the last dispatched one is dropped. stop clears the window and the last-event memory, so
 * the next trip starts empty.
 */
package com.gallevo.sdk.detection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.thrift.ZDREventType;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class AggressiveAccelerationDetector extends EventDetector {

  /**
   * Up to five accepted fixes, oldest first; the static helpers receive it as a parameter.
   */
  LinkedList<GPS> recentGps = new LinkedList<GPS>();
  /**
   * Last event sent, used only to space events at least 2500 ms apart by the middle fix's
   * timestamp.
   */
  Event lastDispatchedEvent;

  public AggressiveAccelerationDetector(DataPointStore pointStore,
                                        LocalBroadcastManager broadcastManager,
                                        long tripStartTimestamp) {
    super(pointStore, broadcastManager, tripStartTimestamp);
  }

  @Override
  public final void onGps(GPS signal) {
    // Nothing is estimated until five fixes have been accepted; a rejected fix leaves the window
    // unchanged.
    if (!addToWindow(recentGps, signal)) return;

    double ax = estimate(recentGps);
    // Negative values mean slowing, which this detector ignores; small positive values fall
    // through to severity 0.
    if (ax < 0.0) return;
    GPS point2 = recentGps.get(2);

    int severity = 0;
    // Example: ax 3.5 gives severity 1, ax 5.0 gives 2, and ax 3.0 gives 0 and returns.
    if (ax > 4.45)
      severity = 2;
    else if (ax > 3.14)
      severity = 1;

    if (severity <= 0) return;

    long timestamp = point2.timestamp;
    // Example: a previous event at 10000 ms suppresses a candidate at 12000 but not one at 12500;
    // only dispatched events reset this timer.
    if (null != lastDispatchedEvent && timestamp - lastDispatchedEvent.timestamp < 2500) return;

    Event event = newEvent(ZDREventType.AggressiveAcceleration, timestamp, point2, severity, ax);
    lastDispatchedEvent = event;
    dispatch(event);
  }

  /**
   * Adds an accepted fix to the five-fix window; true once the window is full. HardBrakeDetector
   * filters its fixes the same way.
   */
  static boolean addToWindow(LinkedList<GPS> recentGps, GPS signal) {
    // Fixes with zero or negative speed are dropped, and so are fixes with accuracy above 25 or
    // NaN, because the negated comparison rejects NaN.
    if (signal.rawSpeed <= 0.0) return false;
    if (!(signal.horizontalAccuracy <= 25)) return false;

    long lastTimestamp = recentGps.isEmpty() ? 0 : recentGps.getLast().timestamp;
    // Fixes less than 500 ms after the last accepted one are skipped; with an empty window the
    // baseline is 0.
    if (signal.timestamp - lastTimestamp < 500L) return false;

    recentGps.add(signal);
    // The oldest fixes are evicted so the window never holds more than five.
    while (recentGps.size() > 5)
      recentGps.poll();

    return recentGps.size() >= 5;
  }

  /** The event at the middle fix, point2; HardBrakeDetector's too. */
  static Event newEvent(ZDREventType type, long timestamp, GPS point2, int severity,
                        double ax) {
    Event event = new Event();
    event.timestamp = timestamp;
    event.timestampEnd = timestamp;
    event.eventType = type;
    event.latitudeEnd = point2.latitude;
    event.longitudeEnd = point2.longitude;
    event.latitudeStart = point2.latitude;
    event.longitudeStart = point2.longitude;
    event.severity = severity;
    event.eventDetectorId = "sdk_celeration_v1";
    JSONObject data = new JSONObject();
    // The put fails only on a non-finite value; the event is still returned, with data lacking the
    // magnitude.
    try {
      data.put("magnitude_mps2", ax);
    } catch (JSONException ignored) {
      // Not expected
    }
    event.data = data.toString();
    return event;
  }

  /**
   * The speed change at the middle of five fixes, in m/s² (negative when slowing); the braking
   * twin, HardBrakeDetector, uses it too.
   */
  static double estimate(LinkedList<GPS> recentGps) {
    GPS point0 = recentGps.get(0);
    GPS point1 = recentGps.get(1);
    GPS point2 = recentGps.get(2);
    GPS point3 = recentGps.get(3);
    GPS point4 = recentGps.get(4);

    // Each difference pairs the middle fix with one neighbour, and dividing by the elapsed seconds
    // turns it into an acceleration.
    double d02 = point2.rawSpeed - point0.rawSpeed;
    double d12 = point2.rawSpeed - point1.rawSpeed;
    double d23 = point3.rawSpeed - point2.rawSpeed;
    double d24 = point4.rawSpeed - point2.rawSpeed;
    // speed02 and speed24 are average speeds from distance over time on each side of the middle
    // fix, and a35 divides their difference by half of the full span.
    double distance02 = point0.distanceFrom(point2), distance24 = point4.distanceFrom(point2);
    double speed02 = distance02 / ((point2.timestamp - point0.timestamp) / 1000.0);
    double speed24 = distance24 / ((point4.timestamp - point2.timestamp) / 1000.0);
    double a02 = d02 / ((point2.timestamp - point0.timestamp) / 1000.0);
    double a12 = d12 / ((point2.timestamp - point1.timestamp) / 1000.0);
    double a23 = d23 / ((point3.timestamp - point2.timestamp) / 1000.0);
    double a24 = d24 / ((point4.timestamp - point2.timestamp) / 1000.0);
    double a35 = (speed24 - speed02) * 2 / ((point4.timestamp - point0.timestamp) / 1000.0);
    // a24 appears twice, a35 three times and a02 twice; after sorting, the mean of indices 3 to 5
    // drops the three lowest and three highest. Example: sorted {1,1,2,3,3,3,4,5,9} gives
    // (3+3+3)/3 = 3.
    double[] array = { a02, a12, a23, a24, a24, a35, a35, a35, a02 };
    Arrays.sort(array);
    return (array[3] + array[4] + array[5]) / 3;
  }

  @Override
  public final void onMotion(Motion motionData) {
  }

  @Override
  public final void stop(long tripEndTimestamp) {
    recentGps.clear();
    lastDispatchedEvent = null;
  }
}
