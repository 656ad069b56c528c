/*
 * Detects a drive start from GPS alone. Entering finishes the current GPS batch, closes down what
 * the previous state left running, then builds a GpsTracker from the current timestamp and starts
 * location tracking. Each fix updates that tracker; once its speed value exceeds 500.0 the state
 * moves to IN_DRIVE, storing an estimated start under kMaybeTripStartTimestamp. Leaving for
 * IN_DRIVE hands the tracker's recent points to the trip manager, so onStateEntered must run
 * before any fix or exit.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;
import com.gallevo.sdk.utilities.ClockUtils;
import com.gallevo.sdk.utilities.TripUtils;


public final class ReadyForDriveGpsOnState extends DriveState {

  /**
   * Created only in onStateEntered, and only on the paths that reach the end of that method.
   */
  GpsTracker tracker;
  private boolean startTimestampSet = false;

  public ReadyForDriveGpsOnState(DriveDetectionContext driveContext) {
    super(DriveStartType.READY_FOR_DRIVE_GPS_ON, driveContext, 4);
    return;
  }

  @Override
  public DriveStartType onActivityRecognition(ActivityRecognitionResult activityRecognitionResult) {
    return stateHolder.state;
  }

  @Override
  public DriveStartType onGpsUpdate(GPS gps) {
    DriveStartType newState;
    // Update tracker
    tracker.update(gps);
    if (tracker.speed > 500.0) {
      // mark the trip start time
      long tripStartMillis = -1;
      if (tracker.timestamp > 0) {
        // Backdates the start by the tracked duration: a tracker timestamp of 100,000 with
        // durationSeconds 30 gives 70,000, and a timestamp of 0 or less stores -1.
        tripStartMillis = tracker.timestamp - tracker.durationSeconds * 1000;
      }
      // Only the first qualifying fix writes the start time.
      if (!startTimestampSet) {
        stateHolder.metadata.setLong(
            "kMaybeTripStartTimestamp",
            tripStartMillis
        );
        startTimestampSet = true;
      }
      newState = DriveStartType.IN_DRIVE;
    } else  {
      newState = stateHolder.state;
    }

    return newState;
  }

  @Override
  public DriveStartType onMotion(Motion motion) {
    return stateHolder.state;
  }

  @Override
  public DriveStartType onDriveConfirmed() {
    return stateHolder.state;
  }

  @Override
  public DriveStartType onManualDriveStart(String trackingId) {
    return DriveStartType.MANUAL_DRIVE;
  }

  @Override
  public DriveStartType onManualDriveEnd() {
    // A manual end here is reported as illegal and otherwise ignored.
    reportIllegalState("Manual Drive End cannot be called in state: " + stateHolder.state.name());
    return stateHolder.state;
  }

  @Override
  protected DriveStartType getStateForMode(GallevoDriveDetectionMode driveDetectionMode) {
    DriveStartType newState;

    switch (driveDetectionMode) {
      case AUTO_OFF:
        newState = DriveStartType.AUTO_DETECTION_OFF;
        break;
      default:
        newState = stateHolder.state;
    }
    return newState;
  }

  @Override
  public void onStateEntered(StateTransition oldStateTransition,
      TripManager tripManager,
      DriveEndCallback driveEndCallback) {
    // This runs for every entry, including the ones reported as illegal.
    tripManager.finishGpsBatch();
    switch (oldStateTransition.state) {
      case AUTO_DETECTION_OFF:
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
        driveEndCallback.cancelTimeout();
        tripManager.stopDrive(
            oldStateTransition.metadata.getString("kTripEndReason"));
        tripManager.stopActivityMonitor();
        driveContextHolder.resetWalkingClassifier();
        driveContextHolder.tripRecorder.stop();
        // Drops the stationary detector along with the rest of the finished drive's state.
        driveContextHolder.stationaryDetector = null;
        break;
      case MANUAL_DRIVE:
        tripManager.stopDrive(
            oldStateTransition.metadata.getString("kTripEndReason"));
        break;
      case START:
        // After START, the partial trip is saved instead of ending a drive.
        tripManager.savePartialTrip();
        break;
      case READY_FOR_DRIVE:
      case MAYBE_IN_DRIVE:
        reportIllegalFrom(oldStateTransition.state);
        // These paths return before a tracker is created or location tracking starts.
        return;
      default:
        return;
    }
    long timestamp = ClockUtils.getTimestamp();
    tracker = new GpsTracker(timestamp);
    tripManager.startLocationTracking(TripUtils.createLocationRequest());
  }

  @Override
  public void onStateExited(StateTransition newStateTransition,
      TripManager tripManager) {
    switch (newStateTransition.state) {
      case IN_DRIVE:
        // Hands on the points of the tracker that onStateEntered created.
        tripManager.restoreGpsPoints(this.tracker.getRecentPoints());
        break;
      case MANUAL_DRIVE:
        tripManager.restoreGpsPoints(null);
        break;
      case AUTO_DETECTION_OFF:
        break;
      default:
        reportIllegalTo(newStateTransition.state);
        break;
    }
  }
}
