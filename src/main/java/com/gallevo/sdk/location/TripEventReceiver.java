/*
 * Turns the SDK's internal trip, accident and permission broadcasts, plus system wifi, airplane
 * and location-mode changes, into outgoing intents that are started on a configurable service. A
 * three-state machine (IDLE, STARTED, TRACKING) carries a pending DriveStartInfo. A trip start
 * creates it, the first GPS point fills in the start location and sends it, and a trip end sends a
 * drive-end summary and returns to IDLE. Connectivity broadcasts are filtered against the last
 * wifi state and location mode. A background task then builds a location-settings result. Every
 * outgoing intent passes through sendIntent, which drops it while no service class name is set.
 */
package com.gallevo.sdk.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.google.gson.Gson;
import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoLocationSettingsResult;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.detection.DetectorManager;
import com.gallevo.sdk.scoring.GallevoScorer;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.AndroidVersion;
import com.gallevo.sdk.utilities.DriveInfoConverter;
import com.gallevo.sdk.utilities.GooglePlayHelper;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.TripUtils;
import com.gallevo.sdk.utilities.GallevoEventHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener that listens locally on trip points and forwards the interesting events externally.
 */
public final class TripEventReceiver extends BroadcastReceiver {

  /**
   * Integer constants for the drive state machine kept in state; copyValues returns a clone, so
   * callers cannot change the shared VALUES array.
   */
  static final class DriveState {
    public static final int IDLE = 1;
    public static final int STARTED = 2;
    public static final int TRACKING = 3;

    private static final int[] VALUES = { IDLE, STARTED, TRACKING };

    public static int[] copyValues() {
        return VALUES.clone();
    }
  }

  /*
   * Internal State of the drive.
   * Whenever we get the trip start message, we enter the STARTED state.
   * On receiving the first GPS point after the trip message, we go to TRACKING state.
   * When we get the trip end message, we go back to IDLE state.
   */
  private int state = DriveState.IDLE;

  /**
   * Created on trip start and completed by the first GPS point after it; it is only read while
   * state is STARTED or TRACKING.
   */
  private DriveStartInfo driveStartInfo;
  private Context context;
  /**
   * Fully qualified class name of the service that receives every outgoing intent; while it is
   * null nothing is sent, but the state machine still advances.
   */
  private String serviceClassName;

  /**
   * Null until the first permission broadcast, so the first report is always forwarded whichever
   * way it goes.
   */
  private Boolean lastPermissionGranted = null;
  /**
   * Last wifi state and location mode seen; repeated broadcasts that carry the same value are
   * dropped by comparing against these.
   */
  public int lastWifiState = WifiManager.WIFI_STATE_UNKNOWN;
  @SuppressLint("InlinedApi")
  public int lastLocationMode = Settings.Secure.LOCATION_MODE_OFF;
  public boolean isRegistered = false;

  public TripEventReceiver(Context context, String serviceClassName) {
    this.context = context;
    this.serviceClassName = serviceClassName;
  }

  /**
   * Internal SDK actions handled by onReceive; the accident action name comes from
   * DetectorManager, so it must match what the detector broadcasts.
   */
  public static IntentFilter createTripFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("kNotificationTripPoint");
    intentFilter.addAction("kNotificationNewGPSPoint");
    intentFilter.addAction(DetectorManager.getIntentAction(ZDREventType.Accident));
    intentFilter.addAction("kLocationPermissionChanged");
    intentFilter.addAction("kLocationSettingsChanged");
    return intentFilter;
  }

  public static IntentFilter createConnectivityFilter() {
    IntentFilter intentFilter = new IntentFilter();
    // KITKAT and later announce location changes with MODE_CHANGED, earlier releases with
    // PROVIDERS_CHANGED; only one of the two is registered.
    if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
      intentFilter.addAction("android.location.MODE_CHANGED");
    } else {
      intentFilter.addAction("android.location.PROVIDERS_CHANGED");
    }
    intentFilter.addAction("android.intent.action.AIRPLANE_MODE");
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    return intentFilter;
  }

  @Override
  // NOTE: DO NOT BLOCK the caller by doing any processing here.
  public synchronized void onReceive(final Context context, final Intent intent) {
    String action = intent.getAction();

    if (action.equals("kNotificationNewGPSPoint")) {
      GPS point = intent.getParcelableExtra("kKeyNewPoint");
      if (point == null) {
        return;
      }

      // Only the first point after a trip start matters; points arriving in IDLE or TRACKING are
      // ignored.
      switch (state) {
        case DriveState.STARTED:
          this.driveStartInfo.startLocation =
              new LocationPoint(point.latitude, point.longitude);

          // The move to TRACKING happens even with no service class set, so the same start info is
          // not sent again by a later point.
          state = DriveState.TRACKING;
          if (this.serviceClassName != null) {
              this.sendIntent(DriveInfoConverter.convert(this.driveStartInfo));
          }
          break;

        default:
      }

      return;
    }

    if (action.equals("kNotificationTripPoint")) {
      // The extras are checked in the order start, end, resume; an intent carrying more than one
      // is handled only by the first match.
      if (intent.hasExtra("TripStart")) {
        Trip trip = intent.getParcelableExtra("TripStart");
        if (trip == null) {
          return;
        }

        // A trip start received while STARTED or TRACKING is ignored, so a duplicate start does
        // not replace the drive in progress.
        switch (state) {
          case DriveState.IDLE:
            // Create a new drive object when we detect that the trip has started.
            // Note that drive details will be complete only when we get the next GPS point.
            this.driveStartInfo = new DriveStartInfo();

            // Drive id is trip start timestamp.
            // Trip start and trip end timestamps are same as drive start and end timestamps.
            this.driveStartInfo.driveId = Long.toString(trip.timestamp);
            // For example, a trip timestamp of 1500 gives driveId "1500"; sendDriveEnd derives the
            // id the same way, so start and end share it.
            this.driveStartInfo.startTimeMillis = trip.timestamp;
            this.driveStartInfo.trackingId = TripUtils.nullIfEmpty(trip.trackingId);
            this.driveStartInfo.sessionId = TripUtils.nullIfEmpty(trip.sessionId);

            state = DriveState.STARTED;
            break;

          default:
        }

        return;
      }

      if (intent.hasExtra("TripEnd")) {
        TripSummary summary = intent.getParcelableExtra("TripEnd");
        if (summary == null) {
          return;
        }

        // A partial end sends a drive end whatever the state is and leaves state unchanged, so a
        // later full end can still close the drive.
        if (intent.getBooleanExtra("PartialTripEnd", false)) {
          // force end the current drive
          sendDriveEnd(summary);
          return;
        }

        switch (state) {
          // No GPS point arrived, so the start info goes out without a start location just before
          // the end, keeping start-before-end order at the service.
          case DriveState.STARTED:
            if (this.serviceClassName != null) {
                this.sendIntent(DriveInfoConverter.convert(this.driveStartInfo));
                sendDriveEnd(summary);
            }
            state = DriveState.IDLE;
            break;

          case DriveState.TRACKING:
            sendDriveEnd(summary);
            state = DriveState.IDLE;
            break;

          // An end received in IDLE is dropped.
          default:
        }

        return;
      }

      if (intent.hasExtra("TripResume")) {
        Trip trip = intent.getParcelableExtra("TripResume");
        Event resumeEvent = intent.getParcelableExtra("ResumeEvent");

        // Only acts in IDLE: it reports the gap between the resume event's two timestamps and goes
        // straight to TRACKING, so no separate drive start is sent.
        switch (state) {
          case DriveState.IDLE:
            // Create a new drive object when we detect that the trip has resumed.

              if (this.serviceClassName != null) {
                  DriveResumeInfo driveResumeInfo = new DriveResumeInfo();

                  // Drive id is trip start timestamp.
                  driveResumeInfo.driveId = Long.toString(trip.timestamp);
                  driveResumeInfo.startTimeMillis = trip.timestamp;
                  driveResumeInfo.trackingId = TripUtils.nullIfEmpty(trip.trackingId);
                  driveResumeInfo.sessionId = TripUtils.nullIfEmpty(trip.sessionId);

                  driveResumeInfo.driveGapStartTimestampMillis = resumeEvent.timestamp;
                  driveResumeInfo.driveGapEndTimestampMillis = resumeEvent.timestampEnd;

                  Intent i = new Intent("com.gallevo.sdk.drive_resume");
                  i.putExtra("data", driveResumeInfo);
                  this.sendIntent(i);
              }
            state = DriveState.TRACKING;

        }
      }

      return;
    }

    if (action.equals(DetectorManager.getIntentAction(ZDREventType.Accident))) {
      Logger.log("Accident detected by SDK");
      Bundle extras = intent.getBundleExtra("kEventNotificationInfoBundle");
      // The detector passes accident details as JSON inside a bundle; Gson maps them onto
      // AccidentInfo before forwarding.
      String accidentInfoRawJSON =
          extras.getString("kEventBundleKeyAccidentInfoJSON");
      AccidentInfo accidentInfo =
          new Gson().fromJson(accidentInfoRawJSON, AccidentInfo.class);

      if (this.serviceClassName != null) {
        Intent i = new Intent("com.gallevo.sdk.accident");
        i.putExtra("data", accidentInfo);
        this.sendIntent(i);
      }

      return;
    }

    boolean connectivityChange =
        (action.equals("android.location.MODE_CHANGED")
            || action.equals("android.location.PROVIDERS_CHANGED")
            || action.equals("kLocationSettingsChanged")
            || action.equals("android.intent.action.AIRPLANE_MODE")
            || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION));
    if (connectivityChange) {
      // For example, ENABLED to ENABLING records ENABLING and returns, and then ENABLING to
      // ENABLED is forwarded.
      if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        int newWifiState =
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        // If wifi state has not really changed, ignore it.
        if (lastWifiState == newWifiState) return;

        boolean wifiSettled = (newWifiState == WifiManager.WIFI_STATE_DISABLED) ||
            (newWifiState == WifiManager.WIFI_STATE_ENABLED);

        lastWifiState = newWifiState;

        // Ignore transitional and unknown wifi states.
        if (!wifiSettled) return;
      } else if (action.equals("android.location.MODE_CHANGED")) {
        // The mode is read from system settings, not from the intent; airplane, PROVIDERS_CHANGED
        // and kLocationSettingsChanged skip this filter and always trigger a check.
        int newLocationMode = getLocationMode();
        Logger.log("### New location mode: %d Old: %d", newLocationMode, lastLocationMode);

        if (lastLocationMode == newLocationMode) return;

        // Save the new state.
        lastLocationMode = newLocationMode;
      }

      // The result is sent from a worker thread through sendIntent, which takes this receiver's
      // lock, so it waits for any onReceive in progress.
      AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
          // Blocking call; must not run on the main thread.
          GallevoLocationSettingsResult locationSettingsResult =
              GooglePlayHelper.checkHighAccuracyLocationSettings(context);

          boolean airplaneState;

          // The airplane-mode flag lives in Settings.Global from JELLY_BEAN_MR1 on; both reads
          // default to 0, so a missing setting counts as off.
          if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneState =
                Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
          } else {
            airplaneState =
                Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
          }

          if (airplaneState) {
            locationSettingsResult.errors.add(GallevoLocationSettingsResult.Error.AIRPLANE_MODE_ON);
          }

          Intent i = new Intent("com.gallevo.sdk.location_setting_change");
          i.putExtra("data", locationSettingsResult);
          TripEventReceiver.this.sendIntent(i);
        }
      });

      return;
    }

    if (action.equals("kLocationPermissionChanged")) {
      // Runtime permissions exist only from Marshmallow; an intent without the state extra is
      // ignored and does not update lastPermissionGranted.
      if (!AndroidVersion.isAtLeastMarshmallow()) return;
      if (!intent.hasExtra("kLocationPermissionState")) return;
      boolean locationPermissionGranted =
          intent.getBooleanExtra("kLocationPermissionState", false);

      // If permission has not toggled, ignore it.
      if (this.lastPermissionGranted == null
          || this.lastPermissionGranted != locationPermissionGranted) {
        Intent i = new Intent("com.gallevo.sdk.location_permission_change");
        i.putExtra("data", locationPermissionGranted);
        this.sendIntent(i);
      }

      this.lastPermissionGranted = locationPermissionGranted;

      return;
    }
  }

  /**
   * Synchronized with onReceive and sendIntent, so the target cannot change partway through
   * handling a broadcast.
   */
  public synchronized void setServiceClassName(String serviceClassName) {
    this.serviceClassName = serviceClassName;
  }

  /**
   * Valid trips also get distance, speeds, waypoints from the trail, mapped events and a score; an
   * invalid trip reports only ids, times and isValid.
   */
  private void sendDriveEnd(TripSummary summary) {
      DriveInfo endDrive = new DriveInfo();

      Trip trip = summary.trip;
      endDrive.driveId = Long.toString(trip.timestamp);
      endDrive.startTimeMillis = trip.timestamp;
      endDrive.endTimeMillis = trip.timestampEnd;
      endDrive.trackingId = TripUtils.nullIfEmpty(trip.trackingId);
      endDrive.sessionId = TripUtils.nullIfEmpty(trip.sessionId);
      endDrive.isValid = trip.isValid;

      if (endDrive.isValid) {
          endDrive.distanceMeters = trip.distance;
          endDrive.averageSpeed = trip.averageSpeed;
          endDrive.maxSpeed = trip.maxSpeed;

          ArrayList<LocationPoint> path = new ArrayList<>();
          List<TripTrail> trail = summary.tripTrail;
          for (TripTrail point : trail) {
              path.add(new LocationPoint(point.latitude, point.longitude));
          }
          endDrive.waypoints = path;

          for (Event event : summary.events) {
              GallevoEvent gallevoEvent = GallevoEventHelper.toGallevoEvent(event);
              // Events with no GallevoEvent mapping come back null and are left out.
              if (gallevoEvent != null) {
                  endDrive.events.add(gallevoEvent);
              }
          }

          // The scorer's result is rounded to the nearest int, so 72.5 becomes 73.
          endDrive.score.gallevoScore = (int) Math.round(GallevoScorer.getInstance().computeScore(trip, summary.events));
      }

      Intent i = new Intent("com.gallevo.sdk.drive_end");
      i.putExtra("data", endDrive);
      sendIntent(i);
  }

    private synchronized void sendIntent(Intent i) {
        if (this.serviceClassName != null) {
            // The explicit class name makes this intent reach only that service within this
            // context's package.
            i.setClassName(this.context, this.serviceClassName);
            this.context.startService(i);
        }
    }

    @SuppressLint("InlinedApi")
    public int getLocationMode() {
        // Stays LOCATION_MODE_OFF before KITKAT or when the setting is missing, so those cases
        // compare as off when filtering mode changes.
        int mode = Settings.Secure.LOCATION_MODE_OFF;

        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            try {
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (SettingNotFoundException e) {
                Logger.log("Location mode setting not found %s", e.getMessage());
            }
        }

        return mode;
    }
}
