/*
 * Tracks drives on the device from start to finish. The constructor builds a TripStateMachine,
 * which is handed this manager. It also registers a local broadcast receiver for GPS, motion and
 * accident intents and starts an hourly battery monitor. Incoming points go through onGpsPoint and
 * onMotionPoint to the active TripTracker and the state machine. startDrive and resumeDrive switch
 * on high-power sensors, location tracking and event detectors and persist a PartialTrip marker.
 * stopDrive derives the trip totals, saves the trip, deletes the markers and broadcasts a summary.
 * After a restart, recoverTrip and savePartialTrip use a PartialTripFinder to continue or close a
 * trip that was cut off.
 */
package com.gallevo.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.data.EventConfig;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SensorAvailability;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripStartConfig;
import com.gallevo.sdk.data.TripFlags;
import com.gallevo.sdk.data.TripPayload;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTracker;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.detection.DetectorManager;
import com.gallevo.sdk.detection.EventDetector;
import com.gallevo.sdk.detection.PhoneUseDetector;
import com.gallevo.sdk.detection.SpeedingDetector;
import com.gallevo.sdk.detection.accident.AccidentRecord;
import com.gallevo.sdk.drive.TripStateMachine;
import com.gallevo.sdk.drive.DriveStartType;
import com.gallevo.sdk.drive.EndReason;
import com.gallevo.sdk.sensing.MotionSensorListener;
import com.gallevo.sdk.sensing.RawSensorListener;
import com.gallevo.sdk.thrift.TripStartDetectionModeAndroid;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.upload.UploadScheduler;
import com.gallevo.sdk.utilities.ClockUtils;
import com.gallevo.sdk.utilities.GpsTrackSmoother;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SpeedBandBuilder;
import com.gallevo.sdk.utilities.TripUtils;
import com.gallevo.sdk.utilities.TripValidator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Monitors GPS location and uses trip boundary detection to start and stop trips.
 */
public final class TripManager {

  /**
   * Shared store that every monitor created here writes into; trip distance, GPS lists and
   * partial-trip markers are all read back from it.
   */
  private DataPointStore mTripStore;
  private UserActivityManager activityManager;
  private LocalBroadcastManager broadcastManager;

  /**
   * Non-null only between startDrive or resumeDrive and stopDrive; both start paths return early
   * while it is set, so only one drive is tracked at a time.
   */
  public TripTracker activeDrive;
  /**
   * Built once in the constructor and set to null by stop, after which recoverTrip,
   * savePartialTrip and resumeDrive cannot use it.
   */
  private PartialTripFinder partialTripFinder;

  /**
   * Set to null by stop, which is why onGpsPoint and onMotionPoint check it before forwarding.
   */
  TripStateMachine driveDetector;

  private MotionSensorListener activityMonitor;
  private LocationUpdateManager locationTracker;
  private GeofenceManager geofenceMonitor;

  private DetectorManager detectorManager;

  private LocationReceiver eventReceiver;

  /**
   * Runs from construction until stop with a 3600 second interval, while driveBatteryMonitor runs
   * only during a drive every 300 seconds.
   */
  private BatteryMonitor hourlyBatteryMonitor;
  private BatteryMonitor driveBatteryMonitor;
  private RawSensorListener rawSensorListener;

  /**
   * Held from a drive start until stopDrive, unless the stored configuration enables foreground
   * optimization.
   */
  private WakeLockHolder wakeLock;

  private UploadScheduler tripUploader;
  private ScheduledExecutorService executorService;

  // The corresponding Gallevo api for this instance of TripManager has been stopped.
  private boolean stopped;

  /**
   * Also read by the inner WakeLockHolder to reach the PowerManager service.
   */
  Context context;

  /**
   * accesses the TripManager associated with the latest Gallevo object, if any.
   *
   * @return the TripManager object from the Latest Gallevo object, null if there isn't one.
   * */
  public static TripManager getInstance() {
    // Returns null when no GallevoImpl instance exists, so callers must check before use.
    final GallevoImpl instance = GallevoImpl.getInstance();
    if (instance != null) {
      return instance.getDriveDetector();
    }
    return null;
  }

  public TripManager(
      Context appContext,
      GallevoDriveDetectionMode mode,
      DataPointStore store,
      UploadScheduler uploader,
      ScheduledExecutorService executorService) {

    this.context = appContext;
    this.mTripStore = store;
    this.tripUploader = uploader;
    this.executorService = executorService;

    broadcastManager = LocalBroadcastManager.getInstance(context);

    activityManager = new UserActivityManager(context, executorService);

    // The SDK config is read only once here, so the detection mode chosen below stays fixed for
    // the life of this instance.
    TripPayload sdkConfig = SdkPreferences.from(context).getSdkConfig();
    // With no stored trip-start config, an empty TripStartConfig is used, so the detection mode
    // falls back to TripStartDetectionModeAndroid.Default.
    TripStartConfig tripStartConfig = sdkConfig.tripStartConfig == null
        ? new TripStartConfig() : new TripStartConfig(sdkConfig.tripStartConfig);

    driveDetector =
        new TripStateMachine(
            context,
            mode,
            tripStartConfig.isSetTripStartDetectionMode() ?
                tripStartConfig.tripStartDetectionMode : TripStartDetectionModeAndroid.Default,
            this,
            store,
            this.executorService);

    eventReceiver = new LocationReceiver(this);
    // The receiver gets only these three actions, and their names must match the ones the senders
    // broadcast; stop unregisters it.
    IntentFilter filter = new IntentFilter();
    filter.addAction("kNotificationNewGPSPoint");
    filter.addAction("kNotificationNewMotionPoint");
    filter.addAction(DetectorManager.getIntentAction(ZDREventType.Accident));
    broadcastManager.registerReceiver(eventReceiver, filter);

    // 3600 seconds gives one battery health sample per hour.
    int healthCheckIntervalSec = 3600;
    hourlyBatteryMonitor = new BatteryMonitor(context, store, executorService);
    hourlyBatteryMonitor.startUpdates(healthCheckIntervalSec);

    // The finder gets the construction time in milliseconds, and later steps use its
    // cutoffTimestamp as the end point of any interrupted trip.
    partialTripFinder = new PartialTripFinder(store, new Date().getTime(), context);
  }

  /**
   * Stops all monitors.
   */
  public synchronized void stop() {

    // recoverTrip, savePartialTrip and resumeDrive read partialTripFinder, so they are only valid
    // before stop.
    partialTripFinder = null;

    hourlyBatteryMonitor.stopUpdates();
    hourlyBatteryMonitor = null;

    broadcastManager.unregisterReceiver(eventReceiver);
    eventReceiver = null;

    driveDetector.stop();
    driveDetector = null;

    // Once set, startManualDrive and stopManualDrive no longer forward to the state machine, and
    // onActivityRecognized and onGeofenceBreached return early.
    this.stopped = true;
  }

  /**
   * recovers a partial truncated trip if present,
   * or starts monitoring location if it is not present.
   */
  public synchronized void recoverTrip() {
    PartialTripFinder finder = this.partialTripFinder;
    // Maps each lookup outcome to a state-machine start. With no marker or a stale one, it starts
    // in the initial state. An auto-started trip resumes as IN_DRIVE, and any other trip resumes
    // as MANUAL_DRIVE.
    PartialTripFinder.TripListener listener = new PartialTripFinder.TripListener() {
          @Override
          public void onNoPartialTrip() {
            driveDetector.start(driveDetector.getInitialState());
          }

          @Override
          public void onStalePartialTrip() {
            driveDetector.start(driveDetector.getInitialState());
          }

          @Override
          public void onPartialTrip(PartialTrip partialTrip) {
            if(partialTrip.autoStart) {
              driveDetector.start(DriveStartType.IN_DRIVE);
            } else {
              driveDetector.start(DriveStartType.MANUAL_DRIVE);
            }
          }
        };
    PartialTrip partialTrip = finder.findPartialTrip();
    if (partialTrip == null) {
      listener.onNoPartialTrip();
    } else if (partialTrip.autoStart) {
      // Looks for GPS from the trip start up to one millisecond before the cutoff, so that points
      // recorded by this run are left out.
      GPS lastGps = finder.findBestGps(partialTrip.timestamp, finder.cutoffTimestamp - 1L, false);
      // An auto-started partial trip without GPS for 5 minutes is treated as ended
      long sinceLastGps =
          lastGps == null ? finder.cutoffTimestamp : finder.cutoffTimestamp - lastGps.timestamp;
      // 300000 ms is five minutes. For example, a cutoff of 1,000,000 with the last GPS at 650,000
      // gives 350,000, so the trip is stale. With no GPS at all, the gap equals the whole cutoff
      // value, which also counts as stale.
      if (sinceLastGps >= 300000L) {
        listener.onStalePartialTrip();
      } else {
        listener.onPartialTrip(partialTrip);
      }
    } else {
      // A manual trip (autoStart false) is always resumed, however long the GPS gap.
      listener.onPartialTrip(partialTrip);
    }
  }

  /**
   * Saves a truncated partial trip as a finished trip.
   */
  public synchronized void savePartialTrip() {
    PartialTripFinder finder = this.partialTripFinder;
    // Nothing is saved or broadcast when no partial trip marker exists.
    PartialTrip partialTrip = finder.findPartialTrip();
    if (partialTrip == null) {
      return;
    }
    long partialTripEnd = finder.cutoffTimestamp;
    Trip trip = new Trip(partialTrip);
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(finder.context);
    // A non-empty tracking id marks a manual trip, and it changes how findBestGps picks the
    // closing point.
    boolean hasTrackingId = trip.trackingId != null && !"".equals(trip.trackingId);
    ArrayList<GPS> gpsData = finder.store.getGpsPoints(partialTrip.timestamp, partialTripEnd);
    GPS lastGps = finder.findBestGps(partialTrip.timestamp, partialTripEnd, hasTrackingId);
    // With no GPS the end equals the start, so driveTime is 0 and averageSpeed keeps its default
    // value.
    trip.timestampEnd = lastGps == null ? trip.timestamp : lastGps.timestamp;
    trip.distance = TripUtils.computeDistance(finder.store, trip);
    // Milliseconds become seconds. For example, a 600,000 ms span is 600.0 s, and 6000 of distance
    // over it gives an averageSpeed of 10.
    trip.driveTime = (trip.timestampEnd - trip.timestamp) / 1000.0;
    trip.tripEndReason = EndReason.PARTIAL_TRIP;
    if (trip.driveTime != 0.0) {
      trip.averageSpeed = trip.distance / trip.driveTime;
    }
    GpsTrackSmoother smoother = new GpsTrackSmoother(gpsData);
    double percentile99Speed = smoother.percentile99Speed();
    // The 99th percentile speed is kept only when it is at least the average; otherwise maxSpeed
    // is set to -1.0.
    trip.maxSpeed = (percentile99Speed >= trip.averageSpeed) ? percentile99Speed : -1.0;
    if (SdkPreferences.from(finder.context).getSdkConfig().getEventConfig().usesPostedSpeedLimit()) {
      // Speed bands are built from the smoothed track only when the event config uses posted speed
      // limits.
      new SpeedBandBuilder(finder.store).processSpeeds(smoother.smoothedPoints());
    }

    // Run the post-trip event detectors over the recovered trip's points
    DataPointStore store = finder.store;
    long tripStart = trip.timestamp;
    long tripEnd = trip.timestampEnd;
    EventConfig eventConfig = SdkPreferences.from(finder.context).getSdkConfig().getEventConfig();
    ArrayList<GPS> tripGps = store.getGpsPoints(tripStart, tripEnd);
    List<EventDetector> detectors = new ArrayList<>();
    // Only PhoneUse, when its sensors are present, and OverSpeeding, when GPS is available, get
    // detectors; other configured event types are skipped here.
    for (ZDREventType type : eventConfig.eventConfigs.keySet()) {
      if (type == ZDREventType.PhoneUse
          && PhoneUseDetector.hasRequiredSensors(SensorAvailability.detect(finder.context))) {
        detectors.add(new PhoneUseDetector(tripStart, store, null));
        continue;
      }
      if (type == ZDREventType.OverSpeeding
          && SensorAvailability.detect(finder.context).isAvailable("gps")) {
        detectors.add(new SpeedingDetector(store, null, tripStart));
      }
    }
    // Every detector sees the whole trip before stop is called with the trip end.
    if (!detectors.isEmpty()) {
      // GPS and motion points for the whole trip span are dispatched in order to every detector
      // before any of them is stopped.
      DetectorManager.dispatchInOrder(detectors, tripGps, store.getMotions(tripStart, tripEnd));
      for (EventDetector detector : detectors) {
        detector.stop(tripEnd);
      }
    }

    // Validity is judged on the GPS between the trip start and the cutoff, not on the span that
    // ends at the chosen last point.
    trip.isValid = TripValidator.isValidTrip(trip, gpsData);
    if (trip.isValid) {
      final DateFormat dateFormat = DateFormat.getTimeInstance();
      Logger.log("Fixed Partial Trip saved from " + dateFormat.format(new Date(trip.timestamp)) + " to " +
              dateFormat.format(new Date(trip.timestampEnd)) + " d=" +
              String.valueOf(trip.distance));
    } else {
      Logger.log("PartialTrip fixed was not valid");
    }
    // The trip is saved whether valid or not, and the store is flushed before the summary is
    // built.
    TripUtils.saveTrip(SdkPreferences.from(finder.context), finder.store, trip);
    finder.store.flushIfDue(true);
    TripSummary tripSummary = TripUtils.buildTripSummary(trip, finder.store, false);
    Bundle extras = new Bundle();
    extras.putParcelable("TripEnd", tripSummary);
    // The PartialTripEnd flag lets receivers tell this summary from one produced by stopDrive.
    extras.putBoolean("PartialTripEnd", true);
    localBroadcastManager.sendBroadcast(new Intent("kNotificationTripPoint").putExtras(extras));
    // Removes the PartialTrip markers up to the cutoff, so the recovered trip is not offered for
    // recovery again.
    finder.store.deleteDataPoints(PartialTrip.class, 0L, finder.cutoffTimestamp, -1);
  }

  public synchronized void setDetectionMode(GallevoDriveDetectionMode mode) {
    driveDetector.setMode(mode);
  }

  public synchronized void startManualDrive(String trackingId) {
    // Forwards to the state machine only while this manager has not been stopped.
    if (stopped) {
      new IllegalStateException("TripManager is stopped.");
    } else {
      Logger.log("Manual drive started with : " + trackingId);
      driveDetector.startManualDrive(trackingId);
    }
  }

  public synchronized void stopManualDrive() {
    if (stopped) {
      new IllegalStateException("TripManager is stopped.");
    } else {
      Logger.log("Manual drive stopped");
      driveDetector.stopManualDrive();
    }
  }

  /**
   * Turns on activity recognition through Play services, which is separate from the sensor-based
   * activityMonitor below.
   */
  public synchronized void startActivityUpdates() {
    activityManager.enable();
  }

  public synchronized void stopActivityUpdates() {
    activityManager.disable();
  }

  public synchronized void startActivityMonitor() {
    // Does nothing if a monitor is already running; startHighPowerManagers relies on this.
    if (activityMonitor == null) {
      activityMonitor = MotionSensorListener.create(context, mTripStore);
      activityMonitor.start();
    }
  }

  public synchronized void stopActivityMonitor() {
    if (activityMonitor != null) {
      activityMonitor.stop();
      activityMonitor = null;
    }
  }

  /**
   * The request is used only when no tracker exists. A second call with a different request keeps
   * the old one, which is why both drive-start paths stop tracking first.
   */
  public synchronized void startLocationTracking(LocationRequest locationRequest) {
    if (locationTracker == null) {
      locationTracker =
          new LocationUpdateManager(context, executorService, mTripStore, locationRequest);
      locationTracker.start();
    }
  }

  public synchronized void stopLocationTracking() {
    if (locationTracker != null) {
      locationTracker.stop();
      locationTracker = null;
    }
  }

  private synchronized void startEventDetection(long tripStartTimestamp) {
    if (detectorManager == null) {
      // Event config is read from preferences at each drive start, and the detectors are anchored
      // to the given trip start.
      detectorManager = new DetectorManager(context, mTripStore,
          SdkPreferences.from(context).getSdkConfig().getEventConfig());
      detectorManager.start(tripStartTimestamp);
    }
  }

  private synchronized void stopEventDetection(long tripEndTimestamp) {
    if (detectorManager != null) {
      detectorManager.stop(tripEndTimestamp);
      detectorManager = null;
    }
  }

  /**
   * High power usage, which should be used only during a trip
   */
  private synchronized void startHighPowerManagers() {
    Logger.log("Starting high power managers.");

    if (driveBatteryMonitor == null) {
      // 300 seconds gives a battery sample every five minutes while driving.
      int batteryInfoIntervalSec = 300;
      driveBatteryMonitor = new BatteryMonitor(context, mTripStore, executorService);
      driveBatteryMonitor.startUpdates(batteryInfoIntervalSec);
    }

    // Start activity monitoring
    startActivityMonitor();

    // The raw sensor listener runs only when TripFlags.recordRawSensors is set.
    if (TripFlags.recordRawSensors && rawSensorListener == null) {
      rawSensorListener = RawSensorListener.create(context, mTripStore);
      rawSensorListener.start();
    }
  }

  /**
   * Stops monitors that use significant battery power.
   */
  public synchronized void stopHighPowerManagers() {
    Logger.log("Stopping high power managers.");

    if (driveBatteryMonitor != null) {
      driveBatteryMonitor.stopUpdates();
      driveBatteryMonitor = null;
    }

    stopActivityMonitor();

    if (rawSensorListener != null) {
      rawSensorListener.stop();
      rawSensorListener = null;
    }
  }

  public synchronized void restoreGpsPoints(@Nullable List<GPS> gpsPoints) {
    // Turns GPS saving on while the points are stored; finishGpsBatch turns it off again.
    mTripStore.setSaveGps(true);
    if (gpsPoints != null) {
      for (GPS gps : gpsPoints) {
        mTripStore.storeGps(gps, false);
      }
    }
  }

  public synchronized void finishGpsBatch() {
    mTripStore.setSaveGps(false);
  }

  public synchronized void onActivityRecognized(ActivityRecognitionResult result) {
    if (stopped) {
      new IllegalStateException("TripManager is stopped.");
      return;
    }

    RecognizedActivity ra = RecognizedActivity.fromActivityRecognitionResult(result);
    Logger.log("Saving recognized activity: " + ra.timestamp + " - " + ra.activity);
    // The activity is queued in the store before the state machine reacts to it.
    mTripStore.queuePoint(ra);

    driveDetector.onActivityRecognition(result);
  }

  public synchronized void startGeofenceMonitor() {
    if (geofenceMonitor == null) {
      geofenceMonitor = new GeofenceManager(context, executorService);
      geofenceMonitor.start();
    }
  }

  public synchronized void stopGeofenceMonitor() {
    if (geofenceMonitor != null) {
      geofenceMonitor.stop();
      geofenceMonitor = null;
    }
  }

  public synchronized void onGeofenceBreached(List<Geofence> geofenceList) {
    if (stopped || geofenceMonitor == null) {
      return;
    }
    // The list is expected to hold at least one geofence, since the log line reads its first
    // element.
    Logger.log("Breached geo fence : " + geofenceList.get(0).toString());
    com.gallevo.sdk.data.Geofence geofence = geofenceMonitor.getGeofence();
    // Only when the monitor holds a geofence does it record the breach time and notify the state
    // machine. It then calls startGeofenceUpdates again.
    if (geofence != null) {
      geofence.timestamp = ClockUtils.getTimestamp();
      mTripStore.queuePoint(geofence);
      driveDetector.onGeofenceBreached();
      geofenceMonitor.startGeofenceUpdates();
    }
  }

  public synchronized void startDrive(String trackingId, Long startTimestamp) {

    // A second start while a drive is active is ignored rather than replacing it.
    if (activeDrive != null) {
      Logger.log(getClass().getName() + ":" + "Tried to start a new active drive without stopping the last one");
      return;
    }

    if (shouldAcquireWakeLock()) {
      Logger.log("Acquiring wakelock");
      // Acquires wake lock to continue location tracking in the background.
      if (wakeLock == null) {
        wakeLock = new WakeLockHolder();
        wakeLock.acquire();
      }
    } else {
      Logger.log("NOT Acquiring wakelock");
      if (wakeLock != null) {
        wakeLock.release();
        wakeLock = null;
      }
    }

    // Stopping before starting means the new location request always takes effect and the
    // high-power monitors are recreated for this drive.
    stopLocationTracking();
    stopHighPowerManagers();
    startHighPowerManagers();
    LocationRequest locationRequest = TripUtils.createLocationRequest();
    startLocationTracking(locationRequest);
    // A null start time means the drive starts now, in milliseconds.
    long tripStart = (startTimestamp == null) ? ClockUtils.getTimestamp() : startTimestamp;

    startEventDetection(tripStart);

    activeDrive = TripTracker.create(tripStart,
        trackingId,
        SdkPreferences.from(context).getSessionId());

    // A PartialTrip marker built from the new trip is queued and flushed right away, so
    // recoverTrip and resumeDrive can find it after an interruption.
    PartialTrip pt = new PartialTrip(activeDrive.trip);
    Logger.log("Saving Partial Trip: " + pt.timestamp);
    mTripStore.queuePoint(pt);
    mTripStore.flushIfDue(true);

    Trip trip = activeDrive.trip;

    Bundle extras = new Bundle();
    // Listeners receive the new Trip under "TripStart" on the same action that later carries
    // "TripEnd".
    extras.putParcelable("TripStart", trip);
    broadcastManager.sendBroadcast(new Intent("kNotificationTripPoint").putExtras(extras));

    Logger.log("Started active drive.");
  }

  private boolean shouldAcquireWakeLock() {
    GallevoConfiguration configuration = SdkPreferences.from(context).getConfiguration();
    // A missing configuration counts as not optimized, so the wake lock is used.
    return configuration == null || !configuration.getForegroundOptimization();
  }

  public synchronized void resumeDrive() {
    // Without a stored marker there is nothing to resume; this check runs before the active drive
    // check.
    final PartialTrip partialTrip = partialTripFinder.findPartialTrip();
    if (partialTrip == null) {
      return;
    }

    if (activeDrive != null) {
      Logger.log("Tried to resume a drive without stopping the last one");
      return;
    }

    if (shouldAcquireWakeLock()) {
      Logger.log("Acquiring wakelock");
      // Acquires wake lock to continue location tracking in the background.
      if (wakeLock == null) {
        wakeLock = new WakeLockHolder();
        wakeLock.acquire();
      }
    } else {
      Logger.log("NOT Acquiring wakelock");
      if (wakeLock != null) {
        wakeLock.release();
        wakeLock = null;
      }
    }

    stopLocationTracking();
    stopHighPowerManagers();
    startHighPowerManagers();
    LocationRequest locationRequest = TripUtils.createLocationRequest();
    startLocationTracking(locationRequest);

    // Detectors are anchored to the original trip start, not the resume time.
    startEventDetection(partialTrip.timestamp);

    activeDrive = TripTracker.create(
        partialTrip.timestamp,
        partialTrip.trackingId,
        partialTrip.sessionId);

    long resumeTimestamp = partialTripFinder.cutoffTimestamp;

    // Replays the stored GPS from before the cutoff into the new tracker, rebuilding its last
    // point before the gap is measured.
    final List<GPS> gpsPoints = mTripStore.getGpsPoints(
        partialTrip.timestamp, resumeTimestamp-1);
    for (GPS gps: gpsPoints) {
      activeDrive.addPoint(gps);
    }

    // Missing Trip event
    Event missingTrip = new Event();
    // The gap runs from the last replayed point, or from the trip start if none exist, to the
    // cutoff. For example, with a start of 1,000, last GPS at 5,000 and cutoff at 9,000, the event
    // covers 5,000 to 9,000.
    missingTrip.timestamp = partialTrip.timestamp;
    if (activeDrive.lastPoint != null) {
      missingTrip.timestamp = activeDrive.lastPoint.timestamp;
    }
    missingTrip.timestampEnd = resumeTimestamp;
    missingTrip.eventType = ZDREventType.MissingTripSection;

    // Store the missing section event
    mTripStore.queuePoint(missingTrip);

    // Broadcast the resumed trip
    Trip trip = activeDrive.trip;
    Bundle extras = new Bundle();
    extras.putParcelable("TripResume", trip);
    extras.putParcelable("ResumeEvent", missingTrip);
    broadcastManager.sendBroadcast(new Intent("kNotificationTripPoint").putExtras(extras));

    Logger.log("Resumed active drive");
  }

  public synchronized void stopDrive(String endReason) {
    if (activeDrive != null) {
      Trip thisTrip = activeDrive.trip;
      // Manual drives end now. Auto drives end at the last moving point, so idle time after it is
      // dropped. With no moving point, the end equals the start and driveTime is 0.
      boolean isManualDrive = activeDrive != null && activeDrive.hasTrackingId;
      if (isManualDrive) {
        thisTrip.timestampEnd = new Date().getTime();
      } else if (activeDrive.lastMovingPoint == null) {
        thisTrip.timestampEnd = thisTrip.timestamp;
      } else {
        thisTrip.timestampEnd = activeDrive.lastMovingPoint.timestamp;
      }
      // A null reason is stored as an empty string.
      thisTrip.tripEndReason = (endReason == null) ? "" : endReason;

      // Detectors are stopped with the computed end time before the sensors and location feed are
      // shut down.
      stopEventDetection(thisTrip.timestampEnd);
      stopHighPowerManagers();
      stopLocationTracking();

      thisTrip.driveTime = (thisTrip.timestampEnd - thisTrip.timestamp) / 1000.0;
      thisTrip.distance = TripUtils.computeDistance(mTripStore, thisTrip);
      // A zero drive time sets averageSpeed to -1.0, which keeps the division below from running.
      if (0.0 != thisTrip.driveTime) {
        thisTrip.averageSpeed = thisTrip.distance / thisTrip.driveTime;
      } else {
        thisTrip.averageSpeed = -1.0;
      }

      ArrayList<GPS> gpsData = mTripStore.getGpsPoints(thisTrip.timestamp, thisTrip.timestampEnd);
      GpsTrackSmoother smoother = new GpsTrackSmoother(gpsData);
      double percentile99Speed = smoother.percentile99Speed();
      // maxSpeed is kept only when it is strictly above the average. For example, with an average
      // of 12.5, a percentile of 20 is kept and 10 becomes -1.0. An average of -1.0 lets any
      // non-negative percentile through.
      thisTrip.maxSpeed = (percentile99Speed > thisTrip.averageSpeed) ? percentile99Speed : -1.0;
      if (SdkPreferences.from(context).getSdkConfig().getEventConfig().usesPostedSpeedLimit()) {
        SpeedBandBuilder sbb = new SpeedBandBuilder(mTripStore);
        sbb.processSpeeds(smoother.smoothedPoints());
      }

      final DateFormat dateFormat = DateFormat.getTimeInstance();
      boolean isValid = thisTrip.isValid = TripValidator.isValidTrip(thisTrip, gpsData);
      // Invalid trips are still saved, but only valid ones trigger an immediate upload, and only
      // when uploadOnTripEnd is configured.
      TripUtils.saveTrip(SdkPreferences.from(context), mTripStore, thisTrip);
      mTripStore.flushIfDue(true);
      if (isValid) {
        Logger.log("Trip saved from " + dateFormat.format(new Date(thisTrip.timestamp)) + " to " +
                dateFormat.format(new Date(thisTrip.timestampEnd)) + " d=" +
                String.valueOf(thisTrip.distance));
        if (SdkPreferences.from(tripUploader.context).getSdkConfig().getUploadConfig().uploadOnTripEnd) {
          tripUploader.uploadNow();
        }
      } else {
        Logger.log("Trip is invalid and discarded from " + dateFormat.format(new Date(thisTrip.timestamp)) + " to " +
                dateFormat.format(new Date(thisTrip.timestampEnd)) + " d=" +
                String.valueOf(thisTrip.distance));
      }

      // Deletes the partial trip markers from 0 up to the trip start, which is the timestamp the
      // marker was saved with in startDrive.
      mTripStore.deleteDataPoints(PartialTrip.class, 0L, thisTrip.timestamp, -1);
      // Cleared before the broadcast and wake-lock release, so a new drive can start from here on.
      activeDrive = null;

      // Broadcast the trip summary
      TripSummary tripSummary = TripUtils.buildTripSummary(thisTrip, mTripStore, false);
      Bundle extras = new Bundle();
      extras.putParcelable("TripEnd", tripSummary);
      broadcastManager.sendBroadcast(new Intent("kNotificationTripPoint").putExtras(extras));

      if (wakeLock != null) {
        wakeLock.release();
        wakeLock = null;
      }

      Logger.log("Stopped active drive");
    }
  }

  /**
   * Wraps a partial wake lock, which keeps the CPU running with the screen off. acquire does
   * nothing when the PowerManager service is unavailable, and release does nothing when no lock is
   * held.
   */
  private final class WakeLockHolder {
    PowerManager.WakeLock wakeLock = null;

    void acquire() {
      PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.gallevo.sdk.TripWakeLock");
        if (wakeLock != null) {
          wakeLock.acquire();
        }
      }
    }

    void release() {
      if (wakeLock != null) {
        wakeLock.release();
        wakeLock = null;
      }
    }
  }

  /**
   * Called when a GPS point is received (calls to different components).
   * @param gps The GPS point received
   */
  final synchronized void onGpsPoint(GPS gps) {
    // The point is added to the active trip before the state machine sees it. After stop,
    // driveDetector is null and the point only reaches an active drive.
    if (activeDrive != null) {
      activeDrive.addPoint(gps);
    }

    if (driveDetector != null) {
      driveDetector.onGps(gps);
    }
  }

  final synchronized void onMotionPoint(Motion motionPoint) {
    if (driveDetector != null) {
      driveDetector.onMotion(motionPoint);
    }
  }

  /**
   * Called when accident alarm is triggered (calls to different components).
   * @param accidentEvent The accident event
   */
  final synchronized void onAccident(Event accidentEvent, long tripStartTimestamp) {
    // Events that AccidentRecord does not class as real accidents are logged and dropped.
    if (!AccidentRecord.isRealAccident(accidentEvent)) {
      Logger.log("Not real accident");
      return;
    }

    Logger.log("Accident occured at %d", accidentEvent.timestamp);

    long currentTimestamp = new Date().getTime();
    // Records the current wall-clock time as the debug timestamp, and the same value is passed to
    // the accident upload task.
    SdkPreferences.from(context).setDebugTimestamp(currentTimestamp);

    Trip accidentTrip = null;
    // The trip is matched by its exact start timestamp, first against the active drive and then
    // against stored trips, with the start and end of the query both equal to that timestamp and a
    // limit of one.
    if (activeDrive != null && activeDrive.trip.timestamp == tripStartTimestamp) {
      accidentTrip = activeDrive.trip;
    } else {
      List<Trip> pastTrips = mTripStore.getTrips(tripStartTimestamp, tripStartTimestamp, 1);
      if (pastTrips.size() == 1) {
        accidentTrip = pastTrips.get(0);
      }
    }

    if (accidentTrip != null) {
      // The accident upload task is scheduled with no delay only while the uploader's executor is
      // running; uploadNow is called either way.
      if (!tripUploader.executorService.isShutdown()) {
        tripUploader.executorService.schedule(
            tripUploader.new AccidentUploadTask(accidentTrip, currentTimestamp), 0L,
            TimeUnit.SECONDS);
      }
      tripUploader.uploadNow();
    } else {
      Logger.log("Trip for accident not found");
    }
  }
}
