/*
 * Reports sustained speeding once per trip, at stop. It loads the trip's GPS fixes, smooths them
 * with GpsTrackSmoother, and passes each pair of consecutive smoothed points to checkSpeedPair.
 * Points above the speed threshold accumulate in currentSegment, which closes on a slower point or
 * a gap over 60 s. closeSegment dispatches an OverSpeeding event with average and maximum speed in
 * mph when the run lasts over 15 s, then clears the segment. onGps and onMotion do nothing, so all
 * detection happens in stop.
 */
package com.gallevo.sdk.detection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.statistics.MovingAverage;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.GpsTrackSmoother;
import com.gallevo.sdk.utilities.SmoothedGpsPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedingDetector extends EventDetector {
  /**
   * The open run of fast points carried between checkSpeedPair calls; null when no run is open.
   */
  private SpeedingSegment currentSegment;

  public SpeedingDetector(DataPointStore pointStore, LocalBroadcastManager broadcastManager,
      long tripStartTimestamp) {
    super(pointStore, broadcastManager, tripStartTimestamp);
  }

  @Override
  public final void onGps(GPS signal) {
  }

  @Override
  public final void onMotion(Motion motionData) {
  }

  @Override
  public final void stop(long tripEndTimestamp) {
    ArrayList<GPS> list = TripHistory.getGps(tripStartTimestamp, tripEndTimestamp);
    GpsTrackSmoother smoother = new GpsTrackSmoother(list);
    List<SmoothedGpsPoint> smoothedData = smoother.smoothedPoints();

    if (smoothedData.isEmpty()) return;

    for (int j = 1; j < smoothedData.size(); j ++) {
      SmoothedGpsPoint cur = smoothedData.get(j);
      SmoothedGpsPoint prev = smoothedData.get(j - 1);
      checkSpeedPair(cur, prev);
    }

    SmoothedGpsPoint lastPoint = smoothedData.get(smoothedData.size() - 1);
    // Pairs the last point with itself, so the gap is zero: a fast point adds its speed once more,
    // and a slow one closes the run.
    checkSpeedPair(lastPoint, lastPoint);
    // A run still open is ended at the last point so closeSegment can emit it.
    if (currentSegment != null) {
      currentSegment.endTime = lastPoint.timestamp;
      currentSegment.endPoint = lastPoint;
    }
    closeSegment();
  }

  private void checkSpeedPair(SmoothedGpsPoint cur, SmoothedGpsPoint prev) {
    // A gap over 60 s ends the run at the earlier point without looking at the later point's
    // speed.
    if (cur.timestamp - prev.timestamp > 60000L) {
      if (currentSegment != null) {
        currentSegment.endTime = prev.timestamp;
        currentSegment.endPoint = prev;
      }
      closeSegment();
    } else if (cur.speed > 33.52083333333333) {
      if (currentSegment == null) {
        currentSegment = new SpeedingSegment();
        // The run is timed from the previous point but located at the first fast point; endTime -1
        // marks it as unfinished.
        currentSegment.startTime = prev.timestamp;
        currentSegment.endTime = -1;
        currentSegment.startPoint = cur;
      }

      currentSegment.speeds.add(cur.speed);
    } else {
      if (currentSegment != null) {
        // The run's end time comes from the last fast point, but its end location is the first
        // slow point.
        currentSegment.endTime = prev.timestamp;
        currentSegment.endPoint = cur;
        closeSegment();
      }
    }
  }

  private void closeSegment() {
    if (currentSegment == null) return;
    // Incomplete segments are kept open
    if (!(currentSegment.startTime > 0 && currentSegment.endTime > 0 &&
        currentSegment.startPoint != null && currentSegment.endPoint != null &&
        !currentSegment.speeds.isEmpty())) return;

    if (currentSegment != null &&
        currentSegment.endTime - currentSegment.startTime > 15000L) {
      double averageSpeed = MovingAverage.mean(currentSegment.speeds);
      double maxSpeed = Collections.max(currentSegment.speeds);

      JSONObject jsonObject = new JSONObject();

      try {
        // Speeds are multiplied by this factor to report them in mph.
        jsonObject.put("user_speed_mph",
            averageSpeed * 2.237414543194531);
        jsonObject.put("max_user_speed_mph",
            maxSpeed * 2.237414543194531);
        // Right now we fire event only when speed limit is 75mph. So it's a fixed 75mph for now.
        jsonObject.put("speed_limit_mph", 75.0);
      } catch (JSONException ignored) {
        // JSONException is not expected
      }

      Event event = new Event();
      event.timestamp = currentSegment.startTime;
      event.timestampEnd = currentSegment.endTime;
      event.eventType = ZDREventType.OverSpeeding;
      event.eventDetectorId = "sdk_speeding_v1";
      event.data = jsonObject.toString();
      event.latitudeStart = currentSegment.startPoint.smoothedLatitude;
      event.longitudeStart = currentSegment.startPoint.smoothedLongitude;
      event.latitudeEnd = currentSegment.endPoint.smoothedLatitude;
      event.longitudeEnd = currentSegment.endPoint.smoothedLongitude;
      dispatch(event);
    }

    // Reached only for complete runs, which leaves the detector ready for the next one.
    currentSegment = null;
  }

  private static final class SpeedingSegment {
    /**
     * -1 marks an unset time; closeSegment requires both times to be positive.
     */
    public long startTime = -1;
    public long endTime = -1;
    public LinkedList<Double> speeds = new LinkedList<>();
    public SmoothedGpsPoint startPoint;
    public SmoothedGpsPoint endPoint;
  }
}
