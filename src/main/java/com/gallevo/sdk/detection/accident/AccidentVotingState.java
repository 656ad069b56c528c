/*
 * Scores one candidate impact at startTime, using the speed of startGps, and reports it as an
 * accident or a near accident. Callbacks fall back to a MonitoringState once 60 s have passed
 * since startTime, unless a stationary run has started. onGps times how long speed stays at 2 or
 * below. After 60 s of that, or at trip end, voteAndReport combines four values into a confidence:
 * a GPS deceleration vote, a fast-force probability, an impact score and a speed-drop score. Every
 * path that reports also returns a new MonitoringState.
 */
package com.gallevo.sdk.detection.accident;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.detection.AccidentDetector;
import com.gallevo.sdk.statistics.MedianFilter;
import com.gallevo.sdk.statistics.MovingAverage;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.TimeWindowQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccidentVotingState extends DetectionState {

  /**
   * Its rawSpeed is the pre-impact speed used in scoring and stored in records.
   */
  private GPS startGps;
  /**
   * Impact time t; every scoring window is placed around it.
   */
  private long startTime;

  /**
   * Timestamp of the first fix in the current run of fixes at speed 2 or less. 0 means there is no
   * run, and any faster fix resets it to 0.
   */
  private long staticSince;

  public AccidentVotingState(
      AccidentDetector engine,
      DetectionConfig config,
      long startTime,
      GPS startGps) {
    super(engine, config);
    this.startTime = startTime;
    this.startGps = startGps;
  }

  @Override
  public DetectionState onGps(GPS gps) {
    // The stationary-run clause in isWithinWindow keeps this state alive past 60 s while a stop is
    // being timed.
    if (!isWithinWindow(gps.timestamp)) {
      return new MonitoringState(engine, config);
    }
    if (gps.rawSpeed > 2) {
      staticSince = 0;
    } else {
      if (staticSince <= 0) {
        staticSince = gps.timestamp;
      } else if (gps.timestamp - staticSince >= 60000) {
        GPS staticLocation = findStaticLocation(
            staticSince, gps.timestamp, engine.getGpsPoints());
        voteAndReport(staticLocation);
        return new MonitoringState(engine, config);
      }
    }
    return this;
  }

  @Override
  public DetectionState onAccelerometer(RawAccelerometer accel) {
    if (!isWithinWindow(accel.timestamp)) {
      return new MonitoringState(engine, config);
    }
    return this;
  }

  @Override
  public DetectionState onTripEnd(long tripEndTimestamp) {
    // With no stationary run, or one that began at most 10 s before the trip end, there is not
    // enough stop data to vote. A near-accident record with no confidence and no votes is reported
    // instead. A longer run is voted on, as in onGps.
    if (staticSince <= 0 || tripEndTimestamp - staticSince <= 10000) {
      GPS gps = this.findGpsNear(this.startTime - 10000, this.startTime);
      AccidentInfo accidentInfo =
          AccidentDetector.buildAccidentInfo(this.startTime, gps, null,
              engine.tripStartTimestamp, SdkPreferences.from(engine.context));
      AccidentRecord record = AccidentDetector
          .buildAccidentRecord(null, accidentInfo, null, startGps.rawSpeed, null,
              "Trip ended before isUserStatic could be determined");
      reportNearAccident(record);
    } else {
      GPS staticLocation =
          findStaticLocation(staticSince, tripEndTimestamp, engine.getGpsPoints());
      voteAndReport(staticLocation);
    }
    return new MonitoringState(engine, config);
  }

  /**
   * True for timestamps less than 60 s after startTime, and at any time once a stationary run has
   * begun.
   */
  private boolean isWithinWindow(long timestampMillis) {
    return timestampMillis - startTime < 60000 || staticSince > 0;
  }

  /**
   * Reports an accident only when the speed-drop score exceeds 0.1 and FF × (GCel + MI) exceeds
   * 1.3. Otherwise it reports a near accident with the same votes. A null maybeStaticLocation
   * leaves the speed-drop score at 0, so it always leads to a near accident.
   */
  private void voteAndReport(GPS maybeStaticLocation) {

    TimeWindowQueue<GPS> gpsPoints = engine.getGpsPoints();
    TimeWindowQueue<RawAccelerometer> accelPoints = engine.getAccelPoints();
    long t = startTime;
    double speed = startGps.rawSpeed;

    double gcel;
    {
      // 10 seconds before to 8 seconds after accidentTime
      long windowStart = t - 10000;
      long windowEnd = t + 8000;
      List<GPS> window = gpsPoints.getPointsInRange(windowStart, windowEnd, false, false);
      // With fewer than 3 fixes, GCel is 0.
      if (window.size() < 3) {
        gcel = 0;
      } else {
        List<Double> speeds = smoothedSpeeds(window);
        // Stays 0 when no smoothed speeds come back, so GCel then votes 0.
        double mostNegGCel = 0;
        if (speeds != null && speeds.size() > 0) {
          List<Double> gCels = computeAcceleration(speeds, window);
          if (gCels.size() > 0) {
            mostNegGCel = Collections.min(gCels);
          }
        }
        // margins of the strongest deceleration below the speed dependent limits
        double fastAccel = Math.abs(mostNegGCel);
        double aL = 5 + 0.1 * speed - fastAccel;
        double decelL = 2.3 + speed * 0.16 - fastAccel;

        // GCel is 0 at or below a deceleration of 2.3 + 0.16·speed and 1 at or above 5 +
        // 0.1·speed, with a linear ramp between. For example, speed 20 and strongest deceleration
        // 6 give aL 1 and decelL -0.5, so gcel = 0.5 / 1.5 ≈ 0.33.
        if (0 > aL) {
          gcel = 1;
        } else if (0 < decelL) {
          gcel = 0;
        } else {
          gcel = -1 * decelL / (aL - decelL);
        }
      }
    }

    // The fast-force vote looks only at the 500 ms of accelerometer data up to t.
    long windowStart = t - 500;
    long windowEnd = t;

    List<RawAccelerometer> window = accelPoints.getPointsInRange(windowStart, windowEnd);
    List<Double> accels = new ArrayList<Double>();
    for (RawAccelerometer accel : window) {
      accels.add(accel.accelerationXYZMagnitude() / 9.81);
    }
    // The filter width is a fifth of the sample count, e.g. 50 samples give width 10.
    int width = accels.size() / 5;
    MedianFilter medianFilter = new MedianFilter(width);
    List<Double> filteredAccels = medianFilter.filter(accels);

    double minimum = 0.;
    double minimumAD = 0.;
    // minimum is the lowest filtered magnitude in g. minimumAD starts at Double.MAX_VALUE and
    // takes the smallest median absolute deviation around any position holding that minimum.
    // Positions within width/2 of either end are skipped, and a null deviation sets it to 0.
    if (!filteredAccels.isEmpty()) {
      minimum = Collections.min(filteredAccels);
      minimumAD = filteredAccels.isEmpty() ? 0. : Double.MAX_VALUE;
      for (int i = width / 2; i < filteredAccels.size() - width / 2; i++) {
        if (filteredAccels.get(i) == minimum) {
          // The deviation uses the raw samples, not the filtered ones: indices i - width/2 up to,
          // but not including, i + width/2. For example, width 10 and i = 7 cover indices 2
          // through 11.
          Double dev = MedianFilter.medianAbsoluteDeviation(accels.subList(i - width / 2, i + width / 2));

          if (dev != null) {
            minimumAD = Math.min(minimumAD, dev);
          } else {
            minimumAD = 0.0;
          }
        }
      }
    }

    // logistic score from the filtered minimum and its deviation
    double forceComputation = minimum * 9.9310 + minimumAD * 8.5280 - 4.9451;
    // For example, a minimum of 0.3 g with deviation 0.05 gives 2.9793 + 0.4264 - 4.9451 =
    // -1.5394, so FF ≈ 1 / (1 + 4.66) ≈ 0.18.
    double fastForceProbability = 1. / (1 + Math.exp(-forceComputation));

    double impactScore = computeImpactScore(accelPoints, t);

    double speedDropProbability = 0;
    if (maybeStaticLocation != null) {
      GPS stopPoint = maybeStaticLocation;
      speedDropProbability = computeSpeedScore(stopPoint, gpsPoints, t);
    }

    // Each factor lies between 0 and 1, so the confidence lies between 0 and 2. For example, FF
    // 0.9 × (GCel 0.6 + MI 0.9) = 1.35, which passes the 1.3 bar.
    double accidentConfidence = fastForceProbability * (gcel + impactScore);


    String reason = "Voting";
    GPS gpsBeforeAccident = findGpsNear(this.startTime - 10000, this.startTime);
    Map<String, Double> votes = new HashMap<String, Double>();
    // Votes are rounded to two decimals only for the record, e.g. 0.3333 becomes 0.33. The
    // decision below uses the unrounded values.
    votes.put("GCel", Math.round(gcel * 100.) / 100.);
    votes.put("MI", Math.round(impactScore * 100.) / 100.);
    votes.put("SD", Math.round(speedDropProbability * 100.) / 100.);
    votes.put("FF", Math.round(fastForceProbability * 100.) / 100.);
    votes.put("T", Math.round(accidentConfidence * 100.) / 100.);


    SdkPreferences prefs = SdkPreferences.from(engine.context);
    AccidentInfo accidentInfo;
    if (speedDropProbability > 0.1 && accidentConfidence > 1.3) {
      // An impact score above 0.75 alone decides HIGH over LOW confidence.
      GallevoAccidentConfidence confidence = impactScore > 0.75 ?
          GallevoAccidentConfidence.HIGH : GallevoAccidentConfidence.LOW;
      accidentInfo =
          AccidentDetector.buildAccidentInfo(this.startTime, gpsBeforeAccident, confidence,
              engine.tripStartTimestamp, prefs);
      AccidentRecord record =
          AccidentDetector.buildAccidentRecord(null, accidentInfo, votes, startGps.rawSpeed,
              maybeStaticLocation, reason);
      engine.onAccidentDetected(record, ZDREventType.Accident);
    } else {
      accidentInfo = AccidentDetector.buildAccidentInfo(this.startTime, gpsBeforeAccident, null,
          engine.tripStartTimestamp, prefs);
      AccidentRecord record = AccidentDetector
          .buildAccidentRecord(null, accidentInfo, votes, startGps.rawSpeed, maybeStaticLocation,
              reason);
      reportNearAccident(record);
    }
  }

  /**
   * A logistic score over acceleration magnitude in g just after t. It uses medians over 0–50 ms,
   * 50–200 ms and 300–500 ms, plus the share of 500–1000 ms samples above 2 g. A null median
   * counts as 0, and an empty late window gives a share of 0. For example, medians of 2, 1.5 and 1
   * g with half the late samples over 2 g give -11.5551 + 4.9756 + 2.8781 + 2.2262 + 11.1262 ≈
   * 9.65, a score near 1.
   */
  private static double computeImpactScore(
      TimeWindowQueue<RawAccelerometer> accelPoints,
      long t) {
    // Build impact scoring window
    // @formatter:off
    List<RawAccelerometer> accels0_50 = accelPoints.getPointsInRange(t, t + 50);
    List<RawAccelerometer> accels50_200 = accelPoints.getPointsInRange(t + 50, t + 200);
    List<RawAccelerometer> accels300_500 = accelPoints.getPointsInRange(t + 300, t + 500);
    List<RawAccelerometer> accels500_1000 = accelPoints.getPointsInRange(t + 500, t + 1000);

    // @formatter:on
    // compute median accelerometer magnitudes across each window
    Double medianAccels0_50 = MedianFilter.median(magnitudesG(accels0_50));
    Double medianAccels50_200 = MedianFilter.median(magnitudesG(accels50_200));
    Double medianAccels300_500 = MedianFilter.median(magnitudesG(accels300_500));
    int over2 = 0;
    for (Double a : magnitudesG(accels500_1000)) {
      if (a > 2) {
        over2++;
      }
    }
    double fracOver2 = accels500_1000.size() != 0 ? (over2 * 1.) / accels500_1000.size() : 0.0;

    double val050 = medianAccels0_50 != null ? medianAccels0_50 : 0.0;
    double val50200 = medianAccels50_200 != null ? medianAccels50_200 : 0.0;
    double val300500 = medianAccels300_500 != null ? medianAccels300_500 : 0.0;

    double forceComputation = -11.5551 + val050 * 2.4878 + val50200 * 1.9187 + val300500 * 2.2262 +
        fracOver2 * 22.2523;
    return 1. / (1 + Math.exp(-forceComputation));
  }

  private static List<Double> magnitudesG(List<RawAccelerometer> accel) {
    List<Double> magnitudes = new ArrayList<Double>();
    for (RawAccelerometer a : accel) {
      magnitudes.add(a.accelerationXYZMagnitude() / 9.81);
    }
    return magnitudes;
  }

  /**
   * Speed i is paired with fix i by index, so the two lists must line up. The first entry is 0,
   * and each later one is the speed change per second. For example, 20 falling to 14 across fixes
   * 2 s apart gives -3. Two fixes with equal timestamps divide a double by zero.
   */
  private static List<Double> computeAcceleration(List<Double> smoothedSpeeds,
      List<GPS> gpsPoints) {
    List<Double> gCels = new ArrayList<Double>();
    if (smoothedSpeeds != null && smoothedSpeeds.size() > 0) {
      gCels.add(0.);
      for (int i = 1; i < smoothedSpeeds.size(); i++) {
        double time1 = gpsPoints.get(i - 1).timestamp / 1000.;
        double time2 = gpsPoints.get(i).timestamp / 1000.;
        double deltaT = time2 - time1;
        double accel = (smoothedSpeeds.get(i) - smoothedSpeeds.get(i - 1)) / deltaT;
        gCels.add(accel);
      }
    }
    return gCels;
  }

  /**
   * Finds where the hard deceleration before the sharpest slowdown began. It then scores the stop
   * point's distance from there against a speed-based range: 1 at or below DIST_MIN, 0 at or
   * beyond DIST_MAX, and the squared remaining fraction in between.
   */
  private static double computeSpeedScore(GPS stopPoint, TimeWindowQueue<GPS> gpsPoints, long t) {
    // Score our speed
    // 10 seconds before to 5 seconds after accidentTime
    long windowStart = t - 10000;
    long windowEnd = t + 5000;
    List<GPS> window = gpsPoints.getPointsInRange(windowStart, windowEnd);
    if (window.size() < 3) {
      return 0;
    }
    List<Double> smoothedSpeeds = smoothedSpeeds(window);
    List<Double> gCels = computeAcceleration(smoothedSpeeds, window);

    // Find index of most negative acceleration
    int peakDecelIdx = 0;
    double mostNegGCel = Double.MAX_VALUE;
    for (int i = 0; i < gCels.size(); i++) {
      // With <=, ties keep the latest index of the most negative value.
      if (gCels.get(i) <= mostNegGCel) {
        mostNegGCel = gCels.get(i);
        peakDecelIdx = i;
      }
    }

    int movingAverageWindowLength = 3;
    MovingAverage movingAverage = new MovingAverage(movingAverageWindowLength);
    List<Double> smoothedGCels = movingAverage.movingAverage(gCels);
    if (smoothedGCels.isEmpty()) {
      smoothedGCels = gCels;
    } else {
      // pad the back with the last average value
      double lastAverageValue = smoothedGCels.get(smoothedGCels.size() - 1);
      // Adds windowSize - 1 copies of the last average. This restores the length of gCels when the
      // moving average returns gCels.size() - windowSize + 1 values.
      int startIndex = gCels.size() - movingAverage.windowSize + 1;
      for (int i = startIndex; i < gCels.size(); i++) {
        smoothedGCels.add(lastAverageValue);
      }
    }

    double hardBrakingThreshold = -0.5;
    int startOfDeceleration = -1;
    // Walks back from the peak while the smoothed value stays at or below -0.5, so
    // startOfDeceleration ends at the earliest index of that run. A peak already above -0.5 leaves
    // it at -1.
    while (peakDecelIdx >= 0) {
      double accelerationBeforePeak = smoothedGCels.get(peakDecelIdx);
      if (accelerationBeforePeak > hardBrakingThreshold) {
        break;
      }
      // move the peakDecelIdx to a fast deceleration trough, and record the last start of
      // deceleration for a fast deceleration region
      startOfDeceleration = peakDecelIdx;
      peakDecelIdx -= 1;
    }

    if (startOfDeceleration == -1) {
      return 0;
    }

    double dist = stopPoint.distanceFrom(window.get(startOfDeceleration));
    double speed = smoothedSpeeds.get(startOfDeceleration);

    // For example, speed 20 gives DIST_MIN 23.5 and DIST_MAX ≈ 94.96. A distance of 50 then gives
    // a fraction of 26.5 / 71.46 ≈ 0.37, so the score is 0.63² ≈ 0.40.
    double DIST_MIN = speed <= 16 ? 10 : -39.5 + 3.15 * speed;
    double DIST_MAX = speed <= 10 ? 16 : -62.7 + speed * 7.883;
    double speedDropProbability = (dist - DIST_MIN) / (DIST_MAX - DIST_MIN);
    if (dist >= DIST_MAX) {
      speedDropProbability = 1;
    } else if (dist <= DIST_MIN) {
      speedDropProbability = 0;
    }

    double score = Math.pow(1 - speedDropProbability, 2);

    return score;
  }

  /**
   * Median-filters raw speeds with width 3. Fewer than three fixes give an empty list.
   */
  private static List<Double> smoothedSpeeds(List<GPS> window) {
    List<Double> smoothed = null;
    if (window.size() < 3) {
      smoothed = new ArrayList<Double>();
    } else {
      List<Double> speeds = new ArrayList<Double>();
      for (GPS gps : window) {
        speeds.add(gps.rawSpeed);
      }

      MedianFilter speedfilter = new MedianFilter(3);
      smoothed = speedfilter.filter(speeds);
    }
    return smoothed;
  }

  /**
   * Needs at least 10 s of stop time and at least one fix in its first 10 s. It takes the median
   * of those early fixes and adds later fixes within 10 of that median, as distanceFrom measures
   * it. It returns the median of the combined set.
   */
  private static GPS findStaticLocation(long startTimeMillis, long endTimeMillis,
      TimeWindowQueue<GPS> gpsPoints) {
    if (endTimeMillis - startTimeMillis < 10000) {
      return null;
    }
    List<GPS> earlierValues =
        gpsPoints.getPointsInRange(startTimeMillis, startTimeMillis + 10000);
    List<GPS> afterValues = gpsPoints.getPointsInRange(startTimeMillis + 10000, endTimeMillis);
    if (earlierValues.size() == 0) {
      return null;
    }
    GPS earlyMedian = medianLocation(earlierValues);

    for (GPS late : afterValues) {
      if (late.distanceFrom(earlyMedian) < 10) {
        earlierValues.add(late);
      }
    }
    GPS loc = medianLocation(earlierValues);
    return loc;
  }

  /**
   * Latitude and longitude are medians taken separately, so the result need not equal any single
   * fix. Only these two fields are set on the builder.
   */
  private static GPS medianLocation(List<GPS> locations) {
    List<Double> lat = new ArrayList<Double>();
    List<Double> lon = new ArrayList<Double>();
    for (GPS location : locations) {
      lat.add(location.latitude);
      lon.add(location.longitude);
    }
    GPS.Builder builder = new GPS.Builder();
    builder.latitude = MedianFilter.median(lat);
    builder.longitude = MedianFilter.median(lon);
    return builder.build();
  }
}
