package com.gallevo.sdk.data;

import android.os.Build;
import android.support.annotation.NonNull;

import com.gallevo.sdk.statistics.MedianFilter;
import com.gallevo.sdk.utilities.AndroidVersion;
import com.gallevo.sdk.utilities.GeoUtils;
import com.gallevo.sdk.utilities.GpsTrackingState;

/**
 * Tracks a trip's states. This can be used post-processing to summarize trip since GPS updates
 * arrive in live.
 *
 * NOT thread-safe.
 */
public final class TripTracker {
  public boolean hasTrackingId = false;
  @NonNull public final Trip trip = new Trip();
  public GPS lastPoint = null;
  public double distance = 0;
  public GPS lastMovingPoint = null;
  public GpsTrackingState speedSmoother = new GpsTrackingState();
  public double maxSpeed = -1;

  public static TripTracker create(long timestamp, String trackingId, String sessionId) {
    return new TripTracker(timestamp, trackingId, sessionId);
  }

  private TripTracker(long timestamp, String trackingId, String sessionId) {
    // A null or empty tracking id counts as none. The trip is then marked autoStart and stores ""
    // rather than null.
    this.hasTrackingId = (trackingId != null) && !"".equals(trackingId);
    trip.trackingId = trackingId == null ? "" : trackingId;
    trip.sessionId = sessionId == null ? "" : sessionId;
    trip.timestamp = timestamp;
    trip.accelerometerFrequency = 5;
    trip.autoStart = !hasTrackingId;
    trip.buildNumber = "android-3.3.0";
    trip.deviceMode = "Device";
    trip.deviceVersion = AndroidVersion.versionString;
    trip.deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
    // Same speed threshold addPoint uses to mark a point as moving; keep the two equal.
    trip.minDriveSpeedMPS = 2.2351999282836914;
    trip.maxIdleTimeSeconds = 300;
    trip.tripType = "drive";
    trip.tripEndReason = "";
  }

  public void addPoint(GPS point) {
    // Written as a negation so that a NaN accuracy is rejected too.
    if (!(point.horizontalAccuracy <= 30)) {
      return;
    }

    // Smooth the speed with the median of the last three valid raw speeds.
    if (point.timestamp - speedSmoother.getGpsTimestamp() > 60000L) {
      // A gap of more than 60 s since speedSmoother.getGpsTimestamp() drops the older speeds, so
      // smoothing starts over.
      speedSmoother.recentSpeeds.clear();
    }
    // Points under 500 ms apart skip the smoother but still count for moving state and distance.
    if (point.timestamp - speedSmoother.getGpsTimestamp() >= 500L) {
      // A negative raw speed is not stored, but the point still becomes the smoother's last point.
      // Speeds above 100 leave the smoother untouched.
      double rawSpeed = point.rawSpeed >= 0.0 ? point.rawSpeed : -1.0;
      if (!(rawSpeed > 100.0)) {
        if (rawSpeed >= 0.0) {
          speedSmoother.recentSpeeds.add(rawSpeed);
          while (speedSmoother.recentSpeeds.size() > 3) {
            speedSmoother.recentSpeeds.poll();
          }
          // Until three speeds are held the smoothed speed is -1, which leaves maxSpeed unchanged.
          if (speedSmoother.recentSpeeds.size() < 3) {
            speedSmoother.lastSpeed = -1.0;
          } else {
            speedSmoother.lastSpeed = MedianFilter.median(speedSmoother.recentSpeeds);
          }
        }
        speedSmoother.gps = point;
      }
    }
    // maxSpeed stays -1 if no smoothed speed is ever produced.
    maxSpeed = Math.max(maxSpeed, speedSmoother.lastSpeed);

    // A bad rawSpeed or averageSpeed from consecutive GPS does not mark the point as moving.
    double speed = point.rawSpeed;
    boolean badSpeed = false;
    if (lastPoint != null) {
      // A negative speed falls back to the average speed between consecutive points. The first
      // point has no predecessor, so its negative speed never counts as moving.
      if (speed < 0) {
        speed = lastPoint.estimatedAverageSpeedFrom(point);
      }
      // Ignore bad speed
      badSpeed = speed > 100.0;
    }

    // Do distance calculation and moving timestamp.
    if (!badSpeed && speed >= 2.2351999282836914) {
      lastMovingPoint = point;
    }
    // Sums straight hops between points that passed the accuracy check, whatever their speed.
    if (lastPoint != null) {
      distance += GeoUtils.distanceMeters(
          lastPoint.latitude, lastPoint.longitude, point.latitude, point.longitude);
    }
    lastPoint = point;
  }
}
