/*
 * Watches a trip for accidents. GPS points arriving through onGps are filtered and queued, and
 * once enough fast points have been seen the raw sensor listener is started, feeding
 * onRawAccelerometer and onRawGravity. A replaceable DetectionState receives accelerometer and GPS
 * samples and returns the state to use next. onAccidentDetected writes the raw samples near the
 * accident and an event to the sink, then broadcasts it locally. The mutating entry points
 * synchronize on the detector and share detectionState, which is null after stop so that later
 * data and accident callbacks return early.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentRawGravity;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.data.RawGravity;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.detection.accident.AccidentRecord;
import com.gallevo.sdk.detection.accident.DetectionConfig;
import com.gallevo.sdk.detection.accident.DetectionState;
import com.gallevo.sdk.detection.accident.MonitoringState;
import com.gallevo.sdk.sensing.RawSensorListener;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.TimeWindowQueue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONObject;

public final class AccidentDetector extends EventDetector {
    /** Constants **/
    private static final int SAMPLE_WINDOW_SECONDS = 150;
    /**
     * GPS points whose horizontalAccuracy exceeds this are dropped, except a point arriving while
     * the GPS queue is empty, which skips the check.
     */
    private static final int MAX_HORIZONTAL_ACCURACY = 30;
    /**
     * Compared with GPS rawSpeed in metres per second; only points strictly above it count toward
     * MIN_FAST_ENOUGH_POINTS.
     */
    private static final double MIN_SPEED_MS = 13.4112;
    /**
     * Raw samples within this many milliseconds on either side of the accident time are saved with
     * the event, a 20 s span in all.
     */
    private static final int HISTORICAL_POINT_THRESHOLD_MS = 10000;
    private static final int MIN_FAST_ENOUGH_POINTS = 10;
    /**
     * Minimum gap between an incoming GPS point and the head of the GPS queue; closer points are
     * discarded.
     */
    private static final int MIN_NEW_GPS_TIME_MS = 500;

    /**
     * Every type listed here must have a default sensor for hasRequiredSensors to pass; the
     * double-brace initializer builds an anonymous ArrayList subclass.
     */
    private static List<Integer> requiredSensorTypes = new ArrayList<Integer>() {{
        add(Sensor.TYPE_ACCELEROMETER);
    }};

    /**
     * DetectorManager uses this both to report COLLISION availability and to decide whether to
     * create this detector at all.
     */
    public static boolean hasRequiredSensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int sensorType : requiredSensorTypes) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor == null) {
                return false;
            }
        }
        // The loop above has already returned false when no default accelerometer exists, so accel
        // is non-null here; a maximum range below 19.6 also rejects the device.
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Not precise enough for accident detection
        if (accel.getMaximumRange() < 19.6) {
            return false;
        }
        return true;
    }


    /**
     * Timing statistics per sensor stream, logged at stop: how often the gap between consecutive
     * sample timestamps exceeded 13 ms and 10 ms.
     */
    public static final class RateTrackers {
        private final class RateCounter {
            public long lastTimestamp = 0;
            public int sampleCount = 0;
            public int over13Count = 0;
            public int over10Count = 0;
        }

        RateCounter accelTracker = new RateCounter();
        RateCounter gravityTracker = new RateCounter();

        /**
         * The first timestamp only seeds lastTimestamp, and a lastTimestamp of 0 counts as unset.
         * For timestamps 1000, 1012 and 1020 the gaps are 12 ms (over 10 only) and 8 ms (neither),
         * giving sampleCount 2, over10Count 1 and over13Count 0.
         */
        static void recordTimestamp(RateCounter counter, long timestampMs) {
            if (counter.lastTimestamp == 0) {
                counter.lastTimestamp = timestampMs;
            } else {
                long interval = timestampMs - counter.lastTimestamp;
                if (interval > 13) {
                    counter.over13Count++;
                }
                if (interval > 10) {
                    counter.over10Count++;
                }
                counter.sampleCount++;
                counter.lastTimestamp = timestampMs;
            }
        }
    }

    private RateTrackers rateTrackers = new RateTrackers();

    /**
     * Queues built with SAMPLE_WINDOW_SECONDS; the accelerometer and gravity queues supply the
     * samples saved around an accident.
     */
    private TimeWindowQueue<GPS> gpsPoints;
    private TimeWindowQueue<RawAccelerometer> accelPoints;
    private TimeWindowQueue<RawGravity> gravityPoints;

    /**
     * Each onAccelerometer or onGps call returns the state that replaces this one, and null marks
     * a stopped detector.
     */
    private DetectionState detectionState;

    private RawSensorListener sensorMonitor;

    /**
     * Counts accepted GPS points faster than MIN_SPEED_MS; it stops growing at
     * MIN_FAST_ENOUGH_POINTS, after which sensors run and GPS reaches the state.
     */
    private int fastGpsCount = 0;

    public Context context;
    private JSONObject config;

    public AccidentDetector(Context context,
                DataPointStore sink, LocalBroadcastManager broadcastManager, JSONObject config, long tripStartTimestamp) {
        super(sink, broadcastManager, tripStartTimestamp);
        this.gpsPoints = new TimeWindowQueue<GPS>(SAMPLE_WINDOW_SECONDS, GPS.class);
        this.accelPoints = new TimeWindowQueue<RawAccelerometer>(SAMPLE_WINDOW_SECONDS, RawAccelerometer.class);
        this.gravityPoints = new TimeWindowQueue<RawGravity>(SAMPLE_WINDOW_SECONDS, RawGravity.class);

        this.context = context;

        // Raw callbacks are routed into the synchronized handlers below; the listener is created
        // here but only started from onGps.
        sensorMonitor = new RawSensorListener(context, new RawSensorListener.RawDataListener() {
            @Override
            public void onAccelerometer(RawAccelerometer accel) {
                onRawAccelerometer(accel);
            }

            @Override
            public void onGravity(RawGravity g) {
                onRawGravity(g);
            }
        }, 100);
        this.config = config;

        // Detection starts in MonitoringState, built from the same JSON config whose string form
        // is later stored on each accident record.
        this.detectionState = new MonitoringState(this, new DetectionConfig(config));

        Logger.info("Starting accident detector");
    }

    /**
     * Hands out the live queue itself, read under the detector's lock.
     */
    public synchronized TimeWindowQueue<GPS> getGpsPoints() {
        return gpsPoints;
    }

    public synchronized TimeWindowQueue<RawAccelerometer> getAccelPoints() {
        return accelPoints;
    }

    /**
     * Order matters: raw samples are queued first, then the event is dispatched, then the
     * broadcast goes out, all under the same lock as the sensor handlers.
     */
    public synchronized void onAccidentDetected(AccidentRecord accidentRecord, ZDREventType eventType) {
        if (detectionState == null) {
            // We've already stopped, nothing left to do
            return;
        }

        AccidentInfo accidentInfo = accidentRecord.accidentInfo;
        long accidentTime = accidentInfo.timestampMillis;

        LinkedList<RawAccelerometer> currentAccels = this.accelPoints.getPoints();
        LinkedList<RawGravity> currentGravities = this.gravityPoints.getPoints();

        // Walks each queue from tail to head, keeping samples before or after the accident within
        // the threshold; at accident time 50000 a sample at 41000 is saved and one at 39000 is
        // not.
        ListIterator<RawAccelerometer> iter = currentAccels.listIterator(currentAccels.size());
        while (iter.hasPrevious()) {
            RawAccelerometer accel = iter.previous();
            if (Math.abs(accidentTime - accel.timestamp) <= HISTORICAL_POINT_THRESHOLD_MS) {
                eventSink.queuePoint(new AccidentRawAccelerometer(accel));
            }
        }
        ListIterator<RawGravity> iterG = currentGravities.listIterator(currentGravities.size());
        while (iterG.hasPrevious()) {
            RawGravity gravity = iterG.previous();
            if (Math.abs(accidentTime - gravity.timestamp) <= HISTORICAL_POINT_THRESHOLD_MS) {
                eventSink.queuePoint(new AccidentRawGravity(gravity));
            }
        }
        String accidentInfoJSON = (new Gson()).toJson(accidentInfo);

        // Both fields are set before toJson, so the event data carries the detector's config
        // string and the flag.
        accidentRecord.accidentSettings = this.config.toString();
        accidentRecord.isFlagged = true;

        Event event = new Event();
        event.eventType = eventType;
        event.timestamp = accidentTime;
        event.timestampEnd = accidentTime;
        event.eventDetectorId = "sdk_accident_v1";
        event.data = accidentRecord.toJson();

        // Start and end coordinates both take the accident location; without one they keep the
        // Event defaults.
        if (accidentInfo.location != null) {
            event.longitudeStart = accidentInfo.location.longitude;
            event.longitudeEnd = accidentInfo.location.longitude;
            event.latitudeStart = accidentInfo.location.latitude;
            event.latitudeEnd = accidentInfo.location.latitude;
        }
        // The event is queued and a flush requested before the broadcast, so receivers hear of it
        // only after the sink holds it.
        dispatch(event);

        //broadcast
        Bundle eventNotificationInfoBundle = new Bundle();
        // Receivers get the AccidentInfo as Gson JSON nested in a bundle, next to the Event parcel
        // and the trip start time.
        eventNotificationInfoBundle.putString(
            "kEventBundleKeyAccidentInfoJSON",
            accidentInfoJSON
        );
        // For example, the Accident event type gives the action "com.gallevo.sdk.Accident".
        String intentAction = DetectorManager.getIntentAction(event.eventType);
        Bundle eventBundle = new Bundle();
        eventBundle.putParcelable("kNotificationEvent", event);
        eventBundle.putLong("EventTripStartTimestamp", this.tripStartTimestamp);
        eventBundle.putParcelable("kEventNotificationInfoBundle", eventNotificationInfoBundle);
        Intent intent = new Intent(intentAction);
        intent.putExtras(eventBundle);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * prefs.userId must be non-null. The accidentId is the timestamp's Long hash XOR the user id's
     * hash, as a decimal string, so the same user and timestamp always yield the same id.
     */
    public static AccidentInfo buildAccidentInfo(long timestamp,
         GPS gps,
         GallevoAccidentConfidence confidence,
         long driveId,
         SdkPreferences prefs)
    {
        AccidentInfo info = new AccidentInfo();
        info.driveId = Long.toString(driveId);
        info.location = (gps != null) ? new LocationPoint(gps.latitude, gps.longitude) : null;
        info.timestampMillis = timestamp;
        info.sessionId = prefs.getSessionId();
        info.trackingId = prefs.getTrackingId();
        info.confidence = confidence;
        info.accidentId = Integer.toString(Long.valueOf(timestamp).hashCode() ^ prefs.userId.hashCode());
        return info;
    }

    /**
     * A null accidentGPS leaves accidentLocation null; isFlagged is set here and again in
     * onAccidentDetected.
     */
    public static AccidentRecord buildAccidentRecord(
        String accidentSettings,
        AccidentInfo accidentInfo,
        Map<String, Double> votes,
        double maxPreSpeed,
        GPS accidentGPS,
        String exitReason) {
            AccidentRecord accidentState = new AccidentRecord();
            accidentState.accidentInfo = accidentInfo;
            accidentState.accidentSettings = accidentSettings;
            accidentState.maxPreSpeed = maxPreSpeed;
            accidentState.votes = votes;
            accidentState.accidentLocation = (accidentGPS != null) ? new LocationPoint(accidentGPS.latitude, accidentGPS.longitude)
            : null;
            accidentState.reason = exitReason;
            accidentState.isFlagged = true;
            return accidentState;
    }

    /**
     * The sample is queued before the state sees it, so the queue already holds it during the
     * state update.
     */
    public synchronized void onRawAccelerometer(RawAccelerometer p) {
        if (detectionState == null) { // We have already stopped, possible race condition
            return;
        }

        this.accelPoints.add(p);
        detectionState = detectionState.onAccelerometer(p);
        RateTrackers.recordTimestamp(this.rateTrackers.accelTracker, p.timestamp);
    }

    /**
     * Gravity samples are only stored and timed; they never reach the detection state and matter
     * only when samples are saved around an accident.
     */
    public synchronized void onRawGravity(RawGravity p) {
        if (detectionState == null) { // We have already stopped, possible race condition
            return;
        }

        this.gravityPoints.add(p);
        RateTrackers.recordTimestamp(this.rateTrackers.gravityTracker, p.timestamp);
    }

    @Override
    public void onMotion(Motion p) {
        // Ignore all motion points
    }

    @Override
    public synchronized void onGps(GPS p) {
        if (p.rawSpeed < 0) { // Skip points with a negative speed
            return;
        }
        if (detectionState == null) { // We have already stopped, possible race condition
            return;
        }

        // The frequency and accuracy checks only run when the queue has a head; on an empty queue
        // getFirst throws and the point is accepted as is.
        try {
            LinkedList<GPS> gpsPointList = this.gpsPoints.getPoints();
            GPS lastPoint = gpsPointList.getFirst(); // Will throw exception if gpsPointsList is EMPTY

            // Reject gps point if it arrives too frequently
            if (p.timestamp - lastPoint.timestamp < MIN_NEW_GPS_TIME_MS) {
              return;
            }

            // Reject low accuracy gps points
            if (p.horizontalAccuracy > MAX_HORIZONTAL_ACCURACY) {
              return;
            }
        } catch (NoSuchElementException e) {
            // Catch if we have no points, this is the first point, let it through
        }

        this.gpsPoints.add(p);

        // Fast points need not be consecutive. The point that brings the count to 10 is only
        // counted; sensors start and the state sees GPS from the next accepted point on.
        if (fastGpsCount < MIN_FAST_ENOUGH_POINTS) {
            if ((p.rawSpeed > MIN_SPEED_MS)) {
                fastGpsCount++;
            }
        } else if (fastGpsCount >= MIN_FAST_ENOUGH_POINTS) {
            // Monitoring sensors
            if (!sensorMonitor.isStarted()) {
                sensorMonitor.start();
            }
            detectionState = detectionState.onGps(p);
        }
    }

    @Override
    public synchronized void stop(long stopTimestamp) {
        // Stops the raw listener, lets the state close out with the trip end time, then nulls the
        // state so callbacks racing with stop return early.
        this.sensorMonitor.stop();
        if (detectionState != null) {
            detectionState.onTripEnd(stopTimestamp);
        }
        detectionState = null;

        // Logs the fraction of intervals over each threshold; 50 of 200 over 13 ms prints 0.25,
        // and a stream with no intervals is not logged.
        RateTrackers t = this.rateTrackers;
        if (t.accelTracker.sampleCount > 0) {
            Logger.info(
                "Accel: threshold: %dms frac: %.2f threshold: %dms %.2f",
                13L,
                t.accelTracker.over13Count * 1.0 / t.accelTracker.sampleCount,
                10L,
                t.accelTracker.over10Count * 1.0 / t.accelTracker.sampleCount);
        }
        if (t.gravityTracker.sampleCount > 0) {
            Logger.info(
                "Grav: threshold: %dms frac: %.2f threshold: %dms %.2f",
                13L,
                t.gravityTracker.over13Count * 1.0 / t.gravityTracker.sampleCount,
                10L,
                t.gravityTracker.over10Count * 1.0 / t.gravityTracker.sampleCount);
        }
    }
}
