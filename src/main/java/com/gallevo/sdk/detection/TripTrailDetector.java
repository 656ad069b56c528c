package com.gallevo.sdk.detection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.statistics.MedianFilter;
import com.gallevo.sdk.utilities.BoundedQueue;
import com.gallevo.sdk.utilities.GeoUtils;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class TripTrailDetector extends EventDetector {

  // GPS correction.
  // Size of the window used for median smoothening of GPS lat-lon
  private static final int GPS_BUFFER_SIZE = 5;
  // Index of the item, after we have apply median smoothening
  private static final int GPS_BUFFER_MEDIAN_INDEX = 2;
  // Max horizontal accuracy to continue processing GPS signal
  private static final int GPS_MAX_ACCURACY_BEFORE_TRIP_START = 65;
  // When the trip has started, require GPS accuracy to be better before adding it to filtered GPS points
  private static final int GPS_MAX_ACCURACY = 30;
  // Discard GPS points less than 500ms and will not be added into filtered points buffer
  private static final int GPS_READING_MIN_OPERATIONAL_INTERVAL = 500;
  // We discard any points which within 5m of last point and will not be processed
  private static final int GPS_READING_MIN_OPERATIONAL_DISTANCE = 5;
  // Number of points to be padded to the GPS buffer
  private static final int GPS_BUFFER_PAD_SIZE = 2;
  // This is the sliding window used to determine peaks
  private static final int PEAK_DETECTION_SLIDING_WINDOW_SIZE = 10;
  // Minimum threshold for keeping a peak into consideration
  private static final int PEAK_DETECTION_MINIMUM_THRESHOLD = 7;
  // How many points are taken to calculate the centered moving median
  private static final int PEAK_DETECTION_MEDIAN_WINDOW_SIZE = 5;
  // We will take +-PEAK_DETECTION_MEDIAN_WINDOW_SIZE to extrude course windows of the peak
  private static final int PEAK_DETECTION_MEDIAN_COURSE_WINDOW_SIZE = 2 * PEAK_DETECTION_MEDIAN_WINDOW_SIZE + 1;

  /**
   * 2 * 10 + 1 = 21 smoothed points, centred on index 10.
   */
  private static final int PEAK_DETECTION_SLIDING_POINTS_BUFFER_SIZE =
      2 * PEAK_DETECTION_SLIDING_WINDOW_SIZE + 1;
  private BoundedQueue<TrailPoint> smoothedPoints;
  private BoundedQueue<GPSDerivedFeature> features;
  private BoundedQueue<TrailPoint> trailPoints;
  private BoundedQueue<Double> latitudes;
  private BoundedQueue<Double> longitudes;
  private BoundedQueue<Long> timestamps;
  private BoundedQueue<Double> speeds;
  private double[] courses;
  private boolean initialized = false;
  private GPS startPoint;
  private GPS endPoint;
  private GPS lastPoint;
  private TripTrail lastTrail;
  private double previousCourse = 0d;
  private double unwrappedCourse = 0d;
  private double peakValue = -1;
  private int peakIndex;
  private double threshold;
  private List<Double> peakValues;
  private List<TrailPoint> candidatePoints;
  private final boolean saveDerivedFeatures;

  public TripTrailDetector(DataPointStore gallevoDB, LocalBroadcastManager localBroadcastManager,
                           long startTimestamp, boolean saveDerivedFeatures) {
    super(gallevoDB, localBroadcastManager, startTimestamp);
    latitudes = new BoundedQueue<Double>(GPS_BUFFER_SIZE, Double.class);
    longitudes = new BoundedQueue<Double>(GPS_BUFFER_SIZE, Double.class);
    timestamps = new BoundedQueue<Long>(GPS_BUFFER_SIZE, Long.class);
    speeds = new BoundedQueue<Double>(GPS_BUFFER_SIZE, Double.class);
    features = new BoundedQueue<GPSDerivedFeature>(GPS_BUFFER_SIZE, GPSDerivedFeature.class);
    trailPoints = new BoundedQueue<TrailPoint>(PEAK_DETECTION_MEDIAN_COURSE_WINDOW_SIZE, TrailPoint.class);
    smoothedPoints = new BoundedQueue<TrailPoint>(PEAK_DETECTION_SLIDING_POINTS_BUFFER_SIZE, TrailPoint.class);
    // Holds the seven bearings computed for each new feature.
    courses = new double[7];
    // min(7, 30), so the threshold is 7.
    threshold = Math.min(PEAK_DETECTION_MINIMUM_THRESHOLD, GPS_MAX_ACCURACY);
    peakValues = new ArrayList<Double>();
    candidatePoints = new ArrayList<TrailPoint>();
    this.saveDerivedFeatures = saveDerivedFeatures;
  }

  @Override public void stop(long stopTimestamp) {
    if (endPoint == null) {
      // The trip did not start. Save every 10th trip trail point from the raw GPS.
      int counter = 0;
      List<GPS> gpsPoints = eventSink.getGpsPoints(tripStartTimestamp, stopTimestamp);
      GPS lastGps = null;
      for (GPS gpsPoint : gpsPoints) {
        lastGps = gpsPoint;
        // One inaccurate point ends the save, and the last point is not saved either.
        if (gpsPoint.horizontalAccuracy > GPS_MAX_ACCURACY_BEFORE_TRIP_START) {
          // accuracy exceeded the threshold, don't save any more points
          return;
        }
        // Saves every tenth raw point. Only the first one is marked as a speed limit point.
        if (counter % 10 == 0) {
          boolean isSpeedLimit = counter == 0;
          saveTrailPoint(gpsToTrailPoint(gpsPoint), isSpeedLimit);
        }
        counter++;
      }
      // save the last gps point
      if (lastGps != null) {
        saveTrailPoint(gpsToTrailPoint(lastGps), true);
      }
      return;
    }

    // flush the buffers using the end point
    if (endPoint != null) {
      // pad the buffers with the end point
      padBuffers(endPoint);
      // Flushing at the end: features at indexes 3 and 4 were never the centre, so they take the
      // bearing of the last two features.
      if (features.getItems().size() >= GPS_BUFFER_SIZE) {
        final GPSDerivedFeature endFeature = features.getItems().get(features.getItems().size() - 1);
        final GPSDerivedFeature beforeEndFeature = features.getItems().get(features.getItems().size() - 2);
        double course = GeoUtils.initialBearing(
            beforeEndFeature.smoothedLatitude, beforeEndFeature.smoothedLongitude,
            endFeature.smoothedLatitude, endFeature.smoothedLongitude);
        for (int i = 3; i < GPS_BUFFER_SIZE; i++) {
          GPSDerivedFeature feature = features.getItems().get(i);
          feature.computedCourse = course;
          saveFeature(feature);
          final double unwrappedCourse = unwrapCourse(course);
          final TrailPoint trailPoint = toTrailPoint(unwrappedCourse, feature);
          addTrailPoint(trailPoint);
        }
        // Five trailing copies of the end feature push the last real points into the middle of the
        // 11-point median window.
        for (int i = 0; i < 5; i++) {
          addTrailPoint(
              toTrailPoint(0, endFeature)
          );
        }
      }
      // Smoothed points right of the centre (indexes 11 to 20) were never scored. They reuse the
      // centre's gradient.
      if (smoothedPoints.getItems().size() >= PEAK_DETECTION_SLIDING_POINTS_BUFFER_SIZE) {
        final int bufferSize = smoothedPoints.getItems().size();
        final int bufferMedianIndex = bufferSize / 2;
        final double gradient = Math.abs(
            smoothedPoints.getItems().get(bufferMedianIndex - PEAK_DETECTION_MEDIAN_WINDOW_SIZE).course -
                smoothedPoints.getItems().get(bufferMedianIndex + PEAK_DETECTION_MEDIAN_WINDOW_SIZE).course);
        for (int i = bufferMedianIndex + 1; i < bufferSize; i++) {
          TrailPoint trailPoint = smoothedPoints.getItems().get(i);
          considerPeak(gradient, trailPoint);
        }
      }
    }
    if (!candidatePoints.isEmpty()) {
      //We have some candidate points, set the last peak value since the trip has ended
      flushPeak();
      candidatePoints.clear();
      peakValues.clear();
      peakValue = -1;
    }
    // Only reached with endPoint set. It is saved unless a trail point at or after its time has
    // already been saved.
    if (endPoint.timestamp <= stopTimestamp && lastTrail != null && lastTrail.timestamp < endPoint.timestamp) {
      saveTrailPoint(gpsToTrailPoint(endPoint), true);
    }
  }

  @Override public void onMotion(Motion motion) {
    return;
  }

  @Override public void onGps(GPS gps) {
    if (gps == null || gps.horizontalAccuracy > GPS_MAX_ACCURACY_BEFORE_TRIP_START) {
      // no signal or too much noise to work with
      return;
    }
    // The first accepted fix pads the buffers, then replays stored points since startTimestamp,
    // followed by this fix. The list returned by getGpsPoints must accept add.
    if (startPoint == null) {
      // Pad the buffers at the start of the trip.
      padBuffers(gps);

      // Use previous good GPS to handle gaps
      List<GPS> gpsPoints = eventSink.getGpsPoints(tripStartTimestamp, gps.timestamp - 1);

      // Add this point
      gpsPoints.add(gps);

      // Now process the new GPS Points
      for (GPS gpsPoint : gpsPoints) {
        // The first replayed point within 65 m is saved as the start. Later replayed points only
        // feed the buffers.
        if (startPoint == null && gpsPoint.horizontalAccuracy <= GPS_MAX_ACCURACY_BEFORE_TRIP_START) {
          TrailPoint trailPoint = gpsToTrailPoint(gpsPoint);
          saveTrailPoint(trailPoint, true);
          // This is the starting point of the trip
          startPoint = gpsPoint;
        }
        if (isNewPoint(gpsPoint)) {
          addGpsPoint(gpsPoint);
        }
      }
    } else {
      if (isNewPoint(gps)) {
        addGpsPoint(gps);
        // endPoint is set only after the start, so a stop before a second accepted fix takes the
        // "did not start" path.
        endPoint = gps;
      }
    }
  }

  /**
   * Adds the GPS point to the GPS buffers and calculates the smoothed position and the course.
   *
   * @param gps The GPS point to be added to this trip trail detector instance's buffer.
   */
  private void addGpsPoint(GPS gps) {
    lastPoint = gps;
    latitudes.add(gps.latitude);
    longitudes.add(gps.longitude);
    timestamps.add(gps.timestamp);
    speeds.add(gps.rawSpeed);
    if (longitudes.getItems().size() >= GPS_BUFFER_SIZE) {
      GPSDerivedFeature feature = new GPSDerivedFeature();
      feature.smoothedLatitude = (MedianFilter.median(latitudes.getItems()));
      feature.smoothedLongitude = (MedianFilter.median(longitudes.getItems()));
      // The timestamp and speed come from the middle of the 5-point window, so they line up with
      // the median position.
      feature.timestamp = timestamps.getItems().get(GPS_BUFFER_MEDIAN_INDEX);
      feature.rawSpeed = speeds.getItems().get(GPS_BUFFER_MEDIAN_INDEX);

      features.add(feature);
      // Two features are enough for a bearing. The trail buffer gets five zero-course points and
      // then these two features. They go in directly, without median smoothing.
      if (features.getItems().size() == GPS_BUFFER_PAD_SIZE) {
          /* Pad the front of the trail buffer once GPS_BUFFER_PAD_SIZE features have been
           * buffered.
           */
        if (features.getItems().size() >= GPS_BUFFER_PAD_SIZE) {
          GPSDerivedFeature first = features.getItems().get(0);
          GPSDerivedFeature second = features.getItems().get(1);
          double routeCourse = GeoUtils
              .initialBearing(first.smoothedLatitude, first.smoothedLongitude,
                  second.smoothedLatitude, second.smoothedLongitude);
          for (int i = 0; i < PEAK_DETECTION_SLIDING_WINDOW_SIZE / 2; i++) {
            TrailPoint trailPoint = toTrailPoint(0, first);
            trailPoints.add(trailPoint); // Pad with 0
          }
          for (int i = 0; i < GPS_BUFFER_PAD_SIZE; i++) {
            TrailPoint trailPoint = toTrailPoint(unwrapCourse(routeCourse),
                features.getItems().get(i));
            trailPoints.add(trailPoint);
          }
          for (int i = 0; i < GPS_BUFFER_PAD_SIZE; i++) {
            final GPSDerivedFeature bufferedFeature = features.getItems().get(i);
            bufferedFeature.computedCourse = routeCourse;
            saveFeature(bufferedFeature);
          }
        }
      }
    }
    // With five features the centre is index 2. These seven bearings join pairs of smoothed
    // positions around it, so one outlying position cannot decide the course on its own.
    if (features.getItems().size() >= GPS_BUFFER_SIZE) {
      LinkedList<GPSDerivedFeature> f = features.getItems();
      int len = f.size();
      int center = len / 2;
      double midLeft = GeoUtils
          .initialBearing(f.get(center - 1).smoothedLatitude, f.get(center - 1).smoothedLongitude,
              f.get(center).smoothedLatitude, f.get(center).smoothedLongitude);
      double midRight = GeoUtils
          .initialBearing(f.get(center).smoothedLatitude, f.get(center).smoothedLongitude,
              f.get(center + 1).smoothedLatitude, f.get(center + 1).smoothedLongitude);
      double left = GeoUtils
          .initialBearing(f.get(center - 2).smoothedLatitude, f.get(center - 2).smoothedLongitude,
              f.get(center).smoothedLatitude, f.get(center).smoothedLongitude);
      double right = GeoUtils
          .initialBearing(f.get(center).smoothedLatitude, f.get(center).smoothedLongitude,
              f.get(center + 2).smoothedLatitude, f.get(center + 2).smoothedLongitude);
      double lleft = GeoUtils.initialBearing(f.get(center - 2).smoothedLatitude,
          f.get(center - 2).smoothedLongitude, f.get(center + 1).smoothedLatitude,
          f.get(center + 1).smoothedLongitude);

      double rright = GeoUtils.initialBearing(f.get(center - 1).smoothedLatitude,
          f.get(center - 1).smoothedLongitude, f.get(center + 2).smoothedLatitude,
          f.get(center + 2).smoothedLongitude);
      double vertical = GeoUtils.initialBearing(f.get(center - 1).smoothedLatitude,
          f.get(center - 1).smoothedLongitude, f.get(center + 1).smoothedLatitude,
          f.get(center + 1).smoothedLongitude);

      courses[0] = midLeft;
      courses[1] = midRight;
      courses[2] = left;
      courses[3] = right;
      courses[4] = lleft;
      courses[5] = rright;
      courses[6] = vertical;
      double course;
      if (courses.length > 2) {
        course = courses[0];
        double minSum = -1.0;
        for (int i = 0; i < courses.length; i++) {
          // add a small random jitter to the course
          courses[i] = (courses[i] + Math.random() / 1000) % 360;
          final double angle1 = courses[i];
          final double angle2 = (courses[i] + 180) % 360;

          // This loop picks a circular median. Each course and its opposite (angle + 180) split
          // the circle in two. When exactly three of the other six courses fall between them, both
          // ends are candidates, and the one with the smallest circular distance sum wins. On
          // equal sums, the later candidate wins. If no course qualifies, the result stays at the
          // midLeft bearing from before the jitter.
          double leftCourse = angle1;
          double rightCourse = angle2;

          if (angle2 < angle1) {
            leftCourse = angle2;
            rightCourse = angle1;
          }
          // count how many courses lie between angle2 and angle1
          int count = 0;
          for (int j = 0; j < courses.length; j++) {
            if (j != i
                && leftCourse <= courses[j] && rightCourse >= courses[j]) {
              count++;
            }
          }
          if (count == (courses.length - 1) / 2) {
            double newMinSum = MedianFilter.circularDistanceSum(angle1, courses, i);
            if (minSum == -1.0 || minSum >= newMinSum) {
              minSum = newMinSum;
              course = angle1;
            }
            newMinSum = MedianFilter.circularDistanceSum(angle2, courses, i);
            if (minSum == -1.0 || minSum >= newMinSum) {
              minSum = newMinSum;
              course = angle2;
            }
          }
        }
      } else {
        course = courses[0];
      }

      // unwrapCourse keeps state, so it must run exactly once per course, in trail order.
      double unwrappedCourse = unwrapCourse(course);
      GPSDerivedFeature feature = f.get(center);
      feature.computedCourse = course;
      saveFeature(feature);
      TrailPoint trailPoint = toTrailPoint(unwrappedCourse, feature);
      addTrailPoint(trailPoint);
    }
  }

  /**
   * Saves the features computed from the gps points.
   *
   * @param feature the feature to save
   */
  private void saveFeature(GPSDerivedFeature feature) {
    if (saveDerivedFeatures) {
      Logger.debug("Saving GPS Derived Feature: timestamp=%d, lat=%f, lon=%f, computedCourse=%f, " +
          "rawSpeed=%f", feature.timestamp, feature.smoothedLatitude, feature.smoothedLongitude,
          feature.computedCourse, feature.rawSpeed);
      eventSink.queuePoint(feature);
    }
  }

  /**
   * Update the buffers with a new point and look for peaks in the course gradient.
   *
   * @param tp trailPoint
   */
  private void addTrailPoint(TrailPoint tp) {
    trailPoints.add(tp);
    if (trailPoints.getItems().size() >= PEAK_DETECTION_MEDIAN_COURSE_WINDOW_SIZE) {
      LinkedList<TrailPoint> filter = trailPoints.getItems();
      List<Double> filterList = new ArrayList<Double>();
      for (TrailPoint point : filter) {
        filterList.add(point.course);
      }
      // The median runs over unwrapped courses, so a turn across north (359 to 1) reads as a 2
      // degree change, not 358.
      double course = MedianFilter.median(filterList);
      TrailPoint out = new TrailPoint();
      // The output takes the position and time of the window's middle point (index 5 of 11),
      // matching the centred median.
      out.latitude = filter.get(filter.size() / 2).latitude;
      out.longitude = filter.get(filter.size() / 2).longitude;
      out.timestamp = filter.get(filter.size() / 2).timestamp;
      out.course = course;
      smoothedPoints.add(out);
    }
    // In the 21-point buffer the centre is index 10, and the gradient compares smoothed courses at
    // indexes 5 and 15. For example, 40 and 95 give 55, which is above the threshold of 7, so the
    // centre point becomes a candidate.
    if (smoothedPoints.getItems().size() >= PEAK_DETECTION_SLIDING_POINTS_BUFFER_SIZE) {
      final int middleIndex =
          smoothedPoints.getItems().size() / 2;
      final double gradient = Math.abs(
          smoothedPoints.getItems().get(middleIndex - PEAK_DETECTION_MEDIAN_WINDOW_SIZE).course -
              smoothedPoints.getItems().get(middleIndex + PEAK_DETECTION_MEDIAN_WINDOW_SIZE)
                  .course);
      TrailPoint trailPoint = smoothedPoints.getItems().get(middleIndex);
      // The first full buffer has no earlier centres. Points 1 to 10 are scored with the centre's
      // gradient. Index 0 is never scored.
      if (!initialized) {
        // On the first full buffer, consider the leading points as well
        for (int i = 1; i <= PEAK_DETECTION_SLIDING_WINDOW_SIZE; i++) {
          considerPeak(gradient, smoothedPoints.getItems().get(i));
        }
        initialized = true;
      } else {
        considerPeak(gradient, trailPoint);
      }
    }
  }

  /**
   * A run of consecutive points above the threshold forms one candidate group. peakIndex marks the
   * first highest gradient in the run. A point at or below the threshold closes the run and saves
   * it.
   */
  private void considerPeak(double gradient, TrailPoint trailPoint) {
    if (gradient > threshold) {
      candidatePoints.add(trailPoint);
      peakValues.add(gradient);
      if (peakValue < gradient) {
        peakValue = gradient;
        //We consider the index of the candidate point
        peakIndex = candidatePoints.size() - 1;
      }
    } else if (!candidatePoints.isEmpty()) {
      flushPeak();
      candidatePoints.clear();
      peakValues.clear();
      peakValue = -1;
    }
  }

  /**
   * Pad the buffers with points taken from the given point.
   */
  private void padBuffers(GPS source) {
    // Pads with (0, 0) points carrying the given accuracy and time. They go straight into
    // addGpsPoint, bypassing isNewPoint.
    for (int i = 0; i < GPS_BUFFER_PAD_SIZE; i++) {
      GPS.Builder endPadPoint = new GPS.Builder();
      endPadPoint.longitude = 0.0;
      endPadPoint.latitude = 0.0;
      endPadPoint.horizontalAccuracy = source.horizontalAccuracy;
      endPadPoint.timestamp = source.timestamp;
      endPadPoint.course = 0;
      addGpsPoint(endPadPoint.build());
    }
    // These points are only padding, so reset lastPoint
    lastPoint = null;
  }

  private static TrailPoint toTrailPoint(double course, GPSDerivedFeature feature) {
    TrailPoint trailPoint = new TrailPoint();
    trailPoint.course = course;
    trailPoint.longitude = feature.smoothedLongitude;
    trailPoint.latitude = feature.smoothedLatitude;
    trailPoint.timestamp = feature.timestamp;
    return trailPoint;
  }

  /**
   * Saves the peak as a speed limit point, then every fifth candidate outward on both sides. For
   * example, with 12 candidates and the peak at 6, it saves 6, then 1 and 11, and then stops.
   */
  private void flushPeak() {
    final double peakValue = peakValues.get(peakIndex);
    if (peakValue > PEAK_DETECTION_MINIMUM_THRESHOLD) {
      saveTrailPoint(candidatePoints.get(peakIndex), true);
      int leftPosition = peakIndex - PEAK_DETECTION_MEDIAN_WINDOW_SIZE;
      int rightPosition = peakIndex + PEAK_DETECTION_MEDIAN_WINDOW_SIZE;
      while (leftPosition >= 0 || rightPosition < candidatePoints.size()) {
        if (leftPosition >= 0) {
          saveTrailPoint(candidatePoints.get(leftPosition), false);
        }
        if (rightPosition < candidatePoints.size()) {
          saveTrailPoint(candidatePoints.get(rightPosition), false);
        }
        leftPosition -= PEAK_DETECTION_MEDIAN_WINDOW_SIZE;
        rightPosition += PEAK_DETECTION_MEDIAN_WINDOW_SIZE;
      }
    }
  }

  /**
   * Course is truncated to whole degrees and can be an unwrapped value outside 0 to 360. A point
   * with the same timestamp as the previously saved one is dropped. Only the immediately previous
   * point is checked.
   */
  private void saveTrailPoint(TrailPoint trailPoint, boolean isSpeedLimitPoint) {
    TripTrail tripTrail = new TripTrail();
    tripTrail.timestamp = trailPoint.timestamp;
    tripTrail.latitude = trailPoint.latitude;
    tripTrail.longitude = trailPoint.longitude;
    tripTrail.course = (int) trailPoint.course;
    tripTrail.isSpeedLimitPoint = isSpeedLimitPoint;
    if (lastTrail == null || lastTrail.timestamp != tripTrail.timestamp) {
      Logger.debug("Saving Trip Trail: %f,%f", tripTrail.latitude, tripTrail.longitude);
      eventSink.queuePoint(tripTrail);
      lastTrail = tripTrail;
    }
  }

  private static TrailPoint gpsToTrailPoint(GPS gps) {
    TrailPoint trailPoint = new TrailPoint();
    trailPoint.latitude = gps.latitude;
    trailPoint.longitude = gps.longitude;
    trailPoint.timestamp = gps.timestamp;
    trailPoint.course = gps.course;
    return trailPoint;
  }

  /**
   * Process the course in a continuous manner. If the new course has changed too much since the
   * last one, then course should either be negative or positive of the wrapped value.
   *
   * @param course course in degrees
   * @return new course with trend being continuous
   */
  private double unwrapCourse(double course) {
    // Each step is limited to between -180 and 180 and added to a running total. For example,
    // previous 350 and new 10 gives delta -340, which becomes +20. The first call measures from 0,
    // so 270 yields -90.
    double delta = course - previousCourse;
    if (delta < -180) {
      delta += 360;
    } else if (delta > 180) {
      delta -= 360;
    }
    double out = unwrappedCourse + delta;
    previousCourse = course;
    unwrappedCourse = out;
    return out;
  }

  /**
   * Check if the point can be added to the trip trail queue
   *
   * @param gpsPoint New point
   * @return true if valid
   */
  private boolean isNewPoint(GPS gpsPoint) {
    // A point is kept only if its accuracy is within 30 m, it comes at least 500 ms after the last
    // kept point, and it is more than 5 m away from it. The last two checks are skipped when
    // lastPoint is null.
    if (gpsPoint.horizontalAccuracy > GPS_MAX_ACCURACY) {
      return false;
    }
    if (lastPoint != null &&
        ((gpsPoint.timestamp - lastPoint.timestamp) < GPS_READING_MIN_OPERATIONAL_INTERVAL)) {
      return false;
    }
    /* If the distance between 2 gps points is less than some threshold, then skip it. We can be at
     * good confidence of the fact that we are still at the same location as the previous point.
     * This can happen in the case of a traffic signal stop, or a traffic jam.
     */
    if (lastPoint != null &&
        (GeoUtils.distanceMeters(lastPoint.latitude, lastPoint.longitude, gpsPoint.latitude,
            gpsPoint.longitude) <= GPS_READING_MIN_OPERATIONAL_DISTANCE)) {
      return false;
    }
    return true;
  }

  /**
   * A point on the trip trail
   */
  private static class TrailPoint {

    private double latitude;
    private double longitude;
    private long timestamp;
    private double course;
  }
}
