/*
 * Detects phone handling during a trip from gyroscope and orientation readings. onMotion turns
 * gyroscope readings into per-axis standard deviations over 5 readings and averages the last 10 of
 * those. It feeds the averages to PhoneUseState to find candidate intervals, and opens a
 * PhoneUseSession with rotation features from buffered quaternion samples whenever a
 * non-overlapping interval appears. stop closes a last session and compares the share of trip time
 * covered by sessions with a threshold that depends on trip duration. Only if the share is below
 * that threshold does it filter each session, split the survivors into moving segments and
 * dispatch one PhoneUse event per segment.
 */
package com.gallevo.sdk.detection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SensorAvailability;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.statistics.MovingAverage;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.BoundedQueue;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class PhoneUseDetector extends EventDetector {

  // Phone use is reported only when the share of trip time spent in phone use sessions is
  // below this threshold; one entry per 10 minute bucket of trip duration.
  private static double[] thresholds = {0.5459491,0.4730827,0.416917,0.380797,
          0.3584156,0.3030378,0.2804689,0.287893,0.281131,0.2714341,0.255854,
          0.2269352, 0.2171674,0.2248798,0.2038208,0.225576,0.2220471};

  //Recent gyroscope readings per axis
  private BoundedQueue<Double> gyroXWindow;
  private BoundedQueue<Double> gyroYWindow;
  private BoundedQueue<Double> gyroZWindow;

  //Keeps track of standard deviation of gyroXWindow, gyroYWindow, gyroZWindow
  private BoundedQueue<Double> stdXWindow;
  private BoundedQueue<Double> stdYWindow;
  private BoundedQueue<Double> stdZWindow;

  /**
   * Holds the smoothed deviation series and the most recently accepted interval; both onMotion and
   * stop read it.
   */
  private PhoneUseState state;
  /**
   * Sessions in start order; canStartSession only appends one that begins at or after the previous
   * one ends.
   */
  private List<PhoneUseSession> sessions;
  /**
   * Moving sub-segments longer than 3 s, filled by splitIntoSegments during stop and then
   * dispatched as events.
   */
  private List<Interval> events;
  /**
   * Quaternion samples gathered since the current session opened; buildFeatures reads them, and
   * they are cleared when a session opens and at stop.
   */
  private List<Sample> recentSamples = null;

  // Number of gyroscope readings per standard deviation.
  private int windowSize;
  // Number of standard deviations that are averaged per axis.
  private int longWindowSize;

  public PhoneUseDetector(long tripStartTimestamp, DataPointStore pointStore,
                          LocalBroadcastManager broadcastManager) {
    super(pointStore, broadcastManager, tripStartTimestamp);
    Logger.log("Starting phoneuse detector");
    this.windowSize = 5;
    this.longWindowSize = 10;
    this.gyroXWindow = new BoundedQueue<>(this.windowSize, Double.class);
    this.gyroYWindow = new BoundedQueue<>(this.windowSize, Double.class);
    this.gyroZWindow = new BoundedQueue<>(this.windowSize, Double.class);
    this.stdXWindow = new BoundedQueue<>(this.longWindowSize, Double.class);
    this.stdYWindow = new BoundedQueue<>(this.longWindowSize, Double.class);
    this.stdZWindow = new BoundedQueue<>(this.longWindowSize, Double.class);

    this.state = new PhoneUseState();
    this.sessions = new ArrayList<>();
    this.events = new ArrayList<>();
    this.recentSamples = new ArrayList<>();


  }

  @Override
  public final void onGps(GPS point) {
  }

  @Override
  public synchronized final void onMotion(Motion motion) {
    //If rotation is not available, we are done
    if (null == motion || (0 == motion.roll && 0 == motion.pitch && 0 == motion.yaw)) {
      return;
    }
    gyroXWindow.add(motion.gyroscopeX);
    gyroYWindow.add(motion.gyroscopeY);
    gyroZWindow.add(motion.gyroscopeZ);

    // Only the X queue is checked, because the three queues are fed together and fill at the same
    // rate.
    if (gyroXWindow.getItems().size() < windowSize) {
      return;
    }
    double stdX = stdDev(gyroXWindow.getItems());
    double stdY = stdDev(gyroYWindow.getItems());
    double stdZ = stdDev(gyroZWindow.getItems());
    stdXWindow.add(stdX);
    stdYWindow.add(stdY);
    stdZWindow.add(stdZ);

    // At least 14 usable motions are needed before the first smoothed value: 5 fill the gyroscope
    // queues, then 9 more complete 10 deviations.
    if (stdXWindow.getItems().size() < longWindowSize) {
      return;
    }

    double stdXMovingAvg = MovingAverage.mean(stdXWindow.getItems());
    double stdYMovingAvg = MovingAverage.mean(stdYWindow.getItems());
    double stdZMovingAvg = MovingAverage.mean(stdZWindow.getItems());

    PhoneUseState state = this.state;
    long timestamp = motion.timestamp;
    state.xStdSeries.add(timestamp, stdXMovingAvg);
    state.yStdSeries.add(timestamp, stdYMovingAvg);
    state.zStdSeries.add(timestamp, stdZMovingAvg);
    Interval candidate = PhoneUseState.findInterval(state.xStdSeries.currentRange(),
            state.yStdSeries.currentRange(), state.zStdSeries.currentRange());
    // Only intervals that ended more than 15 seconds ago are taken over
    if (candidate != null && timestamp - candidate.endTime > PhoneUseState.MAX_GAP_MILLIS) {
      state.lastInterval = candidate;
    }
    // This may still be the interval from an earlier motion; canStartSession decides whether it is
    // new enough to open a session.
    Interval interval = this.state.lastInterval;
    Quaternion quaternion = new Quaternion(
            motion.quaternionW, motion.quaternionX, motion.quaternionY, motion.quaternionZ);

    Sample sample = new Sample();
    sample.rotation = quaternion;
    sample.timestamp = motion.timestamp;

    // Features are built from samples gathered before this session opened. The buffer is then
    // cleared so the next session sees only newer samples.
    if (canStartSession(interval)) {
      PhoneUseSession newSession = new PhoneUseSession();
      newSession.event = interval;
      newSession.features = buildFeatures(interval);
      this.sessions.add(newSession);

      //delete all previous samples if a new session starts
      this.recentSamples.clear();
    }
    boolean allAxesAboveThreshold = stdXMovingAvg > PhoneUseState.STD_THRESHOLD
        && stdYMovingAvg > PhoneUseState.STD_THRESHOLD && stdZMovingAvg > PhoneUseState.STD_THRESHOLD;
    // Sampling starts at the first motion whose three smoothed deviations all exceed
    // STD_THRESHOLD, then continues for every later motion until the buffer is next cleared.
    if (!this.recentSamples.isEmpty() || allAxesAboveThreshold) {
      Quaternion rotation = sample.rotation;
      // The squared norm is compared with the tiny MIN_NORMAL, so an all-zero quaternion, which
      // rotationBetween could not invert, never enters the buffer.
      double norm = rotation.w * rotation.w +
              rotation.x * rotation.x +
              rotation.y * rotation.y +
              rotation.z * rotation.z;
      // Samples with a zero rotation are skipped
      if (!(norm < Quaternion.MIN_NORMAL)) {
        this.recentSamples.add(sample);
      }
    }
  }

  private boolean canStartSession(Interval candidate) {
    // A candidate qualifies when it is non-null, not reversed, and starts no earlier than the last
    // session ends; touching is allowed. Example: with a last session of 1000–5000, a candidate of
    // 5000–8000 passes and 4000–8000 fails.
    return null != candidate && candidate.endTime >= candidate.startTime &&
            (this.sessions.isEmpty() ||
                    this.sessions.get(this.sessions.size() -1).event.endTime <= candidate.startTime);
  }

  @Override
  public final void stop(long tripEndTimestamp) {
    PhoneUseState state = this.state;
    // Unlike onMotion, an interval found here is taken however recently it ended, so a session
    // still running at trip end is captured.
    Interval interval = PhoneUseState.findInterval(state.xStdSeries.currentRange(),
            state.yStdSeries.currentRange(), state.zStdSeries.currentRange());
    if (null != interval) {
      state.lastInterval = interval;
    }
    interval = this.state.lastInterval;
    if (canStartSession(interval)) {
      PhoneUseSession newSession = new PhoneUseSession();
      newSession.event = interval;
      newSession.features = buildFeatures(interval);
      this.sessions.add(newSession);
    }
    this.recentSamples.clear();

    if (this.sessions == null || this.sessions.isEmpty()) return;

    //Get PhoneUse Prediction
    boolean didFindSession = false;
    double phoneUseDuration = 0;
    for (PhoneUseSession session : this.sessions) {
      // Sessions never overlap because canStartSession orders them, so this sum is the total
      // covered time.
      phoneUseDuration += (session.event.endTime - session.event.startTime);
    }
    long tripDuration = tripEndTimestamp - tripStartTimestamp;
    // Example: 6 minutes of sessions in a 25 minute trip gives 0.24, which is below bucket 2's
    // 0.416917, so events are reported. A zero-length trip yields infinity or NaN here, and
    // neither passes the comparison.
    double percentage = phoneUseDuration / tripDuration;
    // A negative duration skips the threshold test entirely, so nothing is reported.
    if (tripDuration < 0) {
      RuntimeException exception = new IllegalStateException("tripDuration negative. " +
              "start:" + tripStartTimestamp +
              " end:" + tripEndTimestamp);
    } else {
      // Ten-minute buckets: durations from 0 up to just under 10 minutes fall in bucket 0.
      int bucket = (int) Math.floor(tripDuration / (10.0 * 60.0 * 1000.0));
      didFindSession = percentage < (bucket < 17 ? thresholds[bucket] : 0.2067597);
    }

    if (didFindSession) {

      // filterSessions fills events; only after it runs are the segments turned into Event
      // objects.
      filterSessions(); //classify event
      for (Interval event : this.events) {
        Event finalEvent = new Event();
        finalEvent.eventType = ZDREventType.PhoneUse;
        finalEvent.timestamp = event.startTime;
        finalEvent.timestampEnd = event.endTime;
        finalEvent.eventDetectorId = "sdk_phoneuse_v1";
        finalEvent.latitudeStart = event.startPoint.latitude;
        finalEvent.longitudeStart = event.startPoint.longitude;
        finalEvent.latitudeEnd = event.endPoint.latitude;
        finalEvent.longitudeEnd = event.endPoint.longitude;
        dispatch(finalEvent);
      }
    }
  }

  /**
   * For each session, unwraps roll and pitch into running degree totals and averages them over
   * 10-sample windows. The largest range of those averages on either axis becomes xyAngle. A
   * session whose xyAngle is at least 28.5 and that passes both the feature rules and the
   * gyroscope checks is split into moving segments.
   */
  private void filterSessions() {
    // Cumulative rotations, used to compute the rotation over the last 10 samples
    List<Double> rotationXWindow = new ArrayList<>();
    List<Double> rotationYWindow = new ArrayList<>();

    for (int i = 0; i < this.sessions.size(); i++) {
      /********************************************************************************************/
      /********************** Step 1 - Rotation rigidity feature computation ********************/
      /********************************************************************************************/

      PhoneUseSession session = this.sessions.get(i);
      Interval event = session.event;
      // The 2 s lead-in gives the 10-sample averages history before the session starts;
      // isExcludedByMotion ignores it.
      List<Motion> motions = TripHistory.getMotions(event.startTime - 2000, event.endTime);

      // Reset variables for all sessions being computed
      double currentRotationX = 0;
      double currentRotationY = 0;
      double previousRotationX = 0;
      double previousRotationY = 0;
      double initialRotationX = 0;
      double initialRotationY = 0;
      double maxRotationX = Double.NEGATIVE_INFINITY;
      double minRotationX = Double.POSITIVE_INFINITY;
      double maxRotationY = Double.NEGATIVE_INFINITY;
      double minRotationY = Double.POSITIVE_INFINITY;

      rotationXWindow.clear();
      rotationYWindow.clear();

      // Iterate over motions and compute the max and min rotation
      for (int j = 0; j < motions.size(); j++) {
        Motion m = motions.get(j);
        double newRotationX = (m.roll * 180) / Math.PI;
        double newRotationY = (m.pitch * 180) / Math.PI;
        // Each step adds addAngleDelta's result, which is the previous angle plus the delta
        // wrapped into ±180°. Example: a previous angle of 170° and a new one of -170° add 190.
        currentRotationX += addAngleDelta(newRotationX - previousRotationX, previousRotationX);
        currentRotationY += addAngleDelta(newRotationY - previousRotationY, previousRotationY);
        rotationXWindow.add(currentRotationX);
        rotationYWindow.add(currentRotationY);

        // From the 11th motion on, the baseline is the running total from 10 motions back; before
        // that it stays 0.
        if (j >= 10) {
          initialRotationX = rotationXWindow.get(j - 10);
          initialRotationY = rotationYWindow.get(j - 10);
        }

        // Average rotation per sample over the last 10 samples
        if (j + 1 >= 10) {
          // At j = 9 the baseline is still 0, so the first average covers all ten motions from the
          // start.
          double avgRotationX = (currentRotationX - initialRotationX) / 10.0;
          double avgRotationY = (currentRotationY - initialRotationY) / 10.0;
          maxRotationX = Math.max(maxRotationX, avgRotationX);
          minRotationX = Math.min(minRotationX, avgRotationX);
          maxRotationY = Math.max(maxRotationY, avgRotationY);
          minRotationY = Math.min(minRotationY, avgRotationY);
        }
        previousRotationX = newRotationX;
        previousRotationY = newRotationY;
      }

      // Angle orientation feature
      double xyAngle = Math.max(maxRotationX - minRotationX, maxRotationY - minRotationY);


      /********************************************************************************************/
      /** Step 2 - Phone Use rule based filter - orientation, rotAxis, rotAxisOrientation *********/
      /********************************************************************************************/

      Features features = session.features;
      // The filter passes when averageTurnShift is below 0.94 and either the axis shift is below
      // 0.69 or the average angle is at least 0.1. The negated comparisons also let NaN values
      // through.
      boolean passedPhoneUseFilter = !(features.averageTurnShift >= 0.94) &&
              (features.averageAxisShift < 0.69 || !(features.averageAngle < 0.1));
      boolean passedMovementFilter = !isExcludedByMotion(motions, event);

      if ((xyAngle >= 28.5) &&
          passedPhoneUseFilter &&
          passedMovementFilter) {
        /********************************************************************************************/
        /************************** Step 3 - PhoneUse detector fusion and filters *******************/
        /********************************************************************************************/
        // Extract phone use sub segments
        splitIntoSegments(event);
      }

    }
  }

  /********************************************************************************************/
  /************************************** Helper functions ************************************/
  /********************************************************************************************/

  /**
   * Takes a phone use segment and splits it into sub segments by ensuring that the user is moving.
   * @param event phone use segment to split
   */
  private void splitIntoSegments(Interval event) {
    // Walks the session's GPS fixes in order. A run of fixes faster than 5.0 forms a segment, and
    // a slow fix pauses it in endEvent. A fast fix within 15 s of the pause resumes the same
    // segment, while a gap over 15 s emits the paused segment through addEventIfLongEnough.
    Interval currentEvent = null;
    Interval endEvent = null;
    boolean started = false;
    List<GPS> gpsPoints = TripHistory.getGps(event.startTime, event.endTime);
    for (GPS gps : gpsPoints) {
      if (gps.rawSpeed > 5.0) {
        if (null == currentEvent && null == endEvent) {
          currentEvent = new Interval();
          currentEvent.startAt(gps);
          // Only a segment opened on the very first fix is backdated to the session start; later
          // ones start at their own fix.
          currentEvent.startTime = started ? gps.timestamp : event.startTime;
        } else if (null == currentEvent && null != endEvent) {
          // If there is a difference of more than 15 seconds between two segments, break them.
          if (gps.timestamp - endEvent.endTime > 15000L) {
            addEventIfLongEnough(endEvent);
            endEvent = new Interval();
            endEvent.startAt(gps);
          }
          // Within 15 s the paused segment resumes, and the slow fixes in between stay inside it.
          currentEvent = endEvent;
          endEvent = null;
        }
        currentEvent.endTime = gps.timestamp;
        currentEvent.endPoint = gps;
      } else {
        if (null == currentEvent && null != endEvent) {
          // While paused, slow fixes only check the gap; once it exceeds 15 s the segment is
          // emitted and the walk waits for a new fast fix.
          if (gps.timestamp - endEvent.endTime > 15000L) {
            addEventIfLongEnough(endEvent);
            endEvent = null;
          }
        } else if (null != currentEvent) {
          endEvent = currentEvent;
          currentEvent = null;
        }
      }
      started = true;
    }

    if (null != currentEvent) {
      // A segment still moving at the last fix is stretched to the session end.
      currentEvent.endTime = event.endTime;
      endEvent = currentEvent;
    }
    // Emits the paused or just-stretched segment; null is ignored.
    addEventIfLongEnough(endEvent);
  }

  private void addEventIfLongEnough(Interval event) {
    // The test is strictly longer than 3000 ms, so a segment of exactly 3000 ms is dropped.
    if (null != event && event.endTime - event.startTime > 3000L) {
      this.events.add(event);
    }
  }

  /**
   * Checks whether the interval is too long, has no motion data or has gyroscope readings
   * that are too strong.
   * @param motions list of motions
   * @param event interval
   * @return - true if the interval is excluded, false otherwise
   */
  private static boolean isExcludedByMotion(List<Motion> motions, Interval event) {
    // Example: a 210 s session with 2 motions is excluded here; with 0 or 1 motion, the later
    // checks decide.
    if (event.endTime - event.startTime > 203000L && motions.size() > 1) {
      return true;
    }

    if (motions.isEmpty()) {
      return true;
    }

    List<Double> gyroXValues = new ArrayList<>();
    List<Double> gyroYValues = new ArrayList<>();
    List<Double> gyroZValues = new ArrayList<>();

    double sumX = 0;
    double sumY = 0;
    double sumZ = 0;
    double sqrSumX = 0;
    double sqrSumY = 0;
    double sqrSumZ = 0;

    for (int i = 0; i < motions.size(); i++) {
      Motion motion = motions.get(i);
      if (motion.timestamp < event.startTime || motion.timestamp > event.endTime) {
        continue;
      }
      gyroXValues.add(motion.gyroscopeX);
      gyroYValues.add(motion.gyroscopeY);
      gyroZValues.add(motion.gyroscopeZ);

      sqrSumX += motion.gyroscopeX * motion.gyroscopeX;
      sqrSumY += motion.gyroscopeY * motion.gyroscopeY;
      sqrSumZ += motion.gyroscopeZ * motion.gyroscopeZ;
      sumX += motion.gyroscopeX;
      sumY += motion.gyroscopeY;
      sumZ += motion.gyroscopeZ;
    }

    // Only the motions inside the session were summed, not the lead-in before it.
    int n = gyroXValues.size();
    // Sample standard deviation from running sums, sqrt((Σx² − (Σx)²/n)/(n−1)); for example,
    // readings 1, 2, 3 give sqrt((14 − 12)/2) = 1.
    double stdX = Math.sqrt((sqrSumX - sumX * sumX / n)/(n-1));
    double stdY = Math.sqrt((sqrSumY - sumY * sumY / n)/(n-1));
    double stdZ = Math.sqrt((sqrSumZ - sumZ * sumZ / n)/(n-1));

    // Each axis has its own limit, and one axis over its limit is enough to exclude the session.
    if (stdX > 1.32 ||
        stdY > 1.75 ||
        stdZ > 1.36) {
      return true;
    }

    // percentile90 sorts these lists in place; they are not used afterwards.
    double gyroXPercentile90 = percentile90(gyroXValues);
    double gyroYPercentile90 = percentile90(gyroYValues);
    double gyroZPercentile90 = percentile90(gyroZValues);

    if (gyroXPercentile90 > 1.85 ||
        gyroYPercentile90 > 1.85 ||
        gyroZPercentile90 > 1.85) {
      return true;
    }

    return false;
  }

  private static double percentile90(List<Double> values) {
    Collections.sort(values);
    // The index is floor(0.9·n), so n = 10 picks index 9, the maximum, and n = 1 picks index 0.
    double index = values.size() * 90.0 / 100.0;
    return values.get((int)Math.floor(index));
  }

  private double stdDev(LinkedList<Double> items) {
    // Returns -1 when fewer than windowSize items are given; onMotion only calls it once the queue
    // is full.
    double res = -1;
    if (null == items || items.size() < windowSize) {
      return res;
    }

    double sqrSumX = 0;
    double sumX = 0;

    for (int i = 0; i < items.size(); i++) {
      sqrSumX += items.get(i) * items.get(i);
      sumX += items.get(i);
    }
    int n = items.size();
    res = Math.sqrt((sqrSumX - sumX * sumX / n)/ (n - 1));
    return res;
  }

  private static double addAngleDelta(double delta, double total) {
    // Wraps a jump across the ±180° seam: a delta of -340 becomes +20, a delta of 340 becomes -20,
    // and the result is added to total.
    if (delta < -180.0f) {
      return total + (delta + 360.0f);
    } else if (delta > 180.0f) {
      return total + (delta - 360.0f);
    } else {
      return total + delta;
    }
  }

  /**
   * Both are needed: the gyroscope feeds onMotion, and GPS fixes drive splitIntoSegments.
   */
  public static boolean hasRequiredSensors(SensorAvailability sensorAvailability) {
    return sensorAvailability.isAvailable("gyroscope") &&
        sensorAvailability.isAvailable("gps");
  }

  /**
   * Walks runs of three consecutive buffered samples. averageAngle is the mean angle of each run's
   * first step, and averageAxisShift is the mean alignment of the two steps' axes.
   * averageTurnShift is the mean alignment between successive steps that turn more than 0.175 rad.
   * With no usable run, all three features stay 0.
   */
  private Features buildFeatures(Interval event) {
    double averageAngle = 0;
    double averageAxisShift = 0;
    double averageTurnShift = 0;
    double lastTurnAxis[] = null;
    int count = 0;
    int turnCount = 0;
    // A run is skipped if any of its three timestamps lies outside the interval; with fewer than
    // three samples the loop does nothing.
    for (int i = 0; i < this.recentSamples.size() - 2; i++) {
      Sample startSample = this.recentSamples.get(i);
      Sample midSample = this.recentSamples.get(i+1);
      Sample endSample = this.recentSamples.get(i+2);
      if (startSample.timestamp < event.startTime || startSample.timestamp > event.endTime ||
              midSample.timestamp < event.startTime || midSample.timestamp > event.endTime ||
              endSample.timestamp < event.startTime || endSample.timestamp > event.endTime) {
        continue;
      }
      double[] firstStep = rotationBetween(startSample.rotation, midSample.rotation);
      double[] secondStep = rotationBetween(midSample.rotation, endSample.rotation);
      averageAngle += firstStep[0];
      averageAxisShift += Math.abs(axisDot(firstStep, secondStep));
      count += 1;
      if (firstStep[0] > 0.175) {
        if (null == lastTurnAxis) {
          turnCount += 1;
        } else {
          averageTurnShift +=Math.abs(axisDot(lastTurnAxis, firstStep));
          // The first turn counts toward turnCount without adding a shift. Example: two turns with
          // fully aligned axes average to 0.5, not 1.
          turnCount += 1;
        }
        lastTurnAxis = firstStep;
      }
    }
    Features result = new Features();
    result.averageAngle = count == 0 ? 0 : averageAngle / count;
    result.averageAxisShift = count == 0 ? 0 : averageAxisShift / count;
    result.averageTurnShift = turnCount == 0 ? 0: averageTurnShift / turnCount;
    return result;
  }

  /**
   * The dot product of two rotation axes; it is 0 when either angle is not positive, so a step
   * without rotation adds nothing.
   */
  private static double axisDot(double[] one, double[] two) {
    if (one[0] > 0 && two[0] > 0) {
      return one[1] * two[1] + one[2] * two[2] + one[3] * two[3];
    }
    return 0.0;
  }

  /**
   * Returns the rotation from q1 to q2, computed as q2 times the inverse of q1, as {angle in
   * radians, axis x, y, z}. When q1's squared norm is below MIN_NORMAL, q1 itself is used instead
   * of its inverse.
   */
  private static double[] rotationBetween(Quaternion q1, Quaternion q2) {
    Quaternion inv = q1;
    double norm = inv.w * inv.w +
            inv.x * inv.x +
            inv.y * inv.y +
            inv.z * inv.z;
    if (!(norm < Quaternion.MIN_NORMAL)) {
      inv = new Quaternion(
              inv.w / norm,
              -inv.x / norm,
              -inv.y / norm,
              -inv.z / norm
      );
    }
    Quaternion diff = Quaternion.multiply(q2, inv);
    // theta = 2·acos(w): for example, w = cos(0.1) gives 0.2 rad. The axis is the vector part
    // divided by sin(theta/2).
    double theta = 2 * Math.acos(diff.w);
    return new double[] {
            theta,
            diff.x / Math.sin(theta / 2),
            diff.y / Math.sin(theta / 2),
            diff.z / Math.sin(theta / 2),
    };
  }

  /**
   * Rotation features of one session, built when it opens and tested in filterSessions.
   */
  private final class Features {
    double averageAngle;
    double averageTurnShift;
    double averageAxisShift;
  }
  /**
   * One candidate interval and its features; filterSessions later splits the interval into moving
   * segments.
   */
  private final class PhoneUseSession {
    Interval event;
    Features features;
  }

  private final class Sample {
    Quaternion rotation;
    long timestamp;
  }
}
