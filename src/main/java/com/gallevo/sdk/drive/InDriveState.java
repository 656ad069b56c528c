/*
 * Keeps a confirmed drive going until evidence says it is ending. An activity result moves to
 * DRIVE_ENDING when its confidence is 25 or less, or its top type is anything but in-vehicle,
 * still, unknown or tilting. Walking GPS or motion moves to DRIVE_ENDING_BY_WALKING. An auto-start
 * or stationary fix ends the drive via getInitialState with a reason in kTripEndReason. On entry
 * it starts or resumes the drive in the trip manager, using the start timestamp earlier states
 * stored under kMaybeTripStartTimestamp.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;

import java.util.Date;

public final class InDriveState extends DriveState {

  /**
   * Kept from construction for onDriveConfirmed; onStateEntered uses the callback passed to it
   * instead.
   */
  private DriveEndCallback driveEndCallback;

  public InDriveState(DriveDetectionContext driveContext, DriveEndCallback driveEndCallback) {
    super(DriveStartType.IN_DRIVE, driveContext, 0);
    this.driveEndCallback = driveEndCallback;
  }

  @Override
  public DriveStartType onActivityRecognition(ActivityRecognitionResult activityRecognitionResult) {
    DriveStartType newState = stateHolder.state;
    int confidence = TripStateMachine.getConfidence(activityRecognitionResult);
    boolean inDrive = false;

    // Example: a getConfidence result of 20 leaves inDrive false and moves to DRIVE_ENDING,
    // whatever the top activity is.
    if (confidence > 25) {
      DetectedActivity topActivity = activityRecognitionResult.getMostProbableActivity();
      switch (topActivity.getType()) {
        case DetectedActivity.IN_VEHICLE:
        case DetectedActivity.STILL:
        case DetectedActivity.UNKNOWN:
        case DetectedActivity.TILTING:
          inDrive = true;
          break;
        default:
          inDrive = false;
          break;
      }
    }

    if (!inDrive) {
      newState = DriveStartType.DRIVE_ENDING;
    }
    return newState;
  }

  @Override
  public DriveStartType onGpsUpdate(GPS gps) {
    DriveStartType newState = stateHolder.state;
    if (checkAutoStart(gps)) {
      stateHolder.metadata.setString("kTripEndReason", EndReason.INVALID_TRIP);
      newState = getInitialState();
    } else if (gps.horizontalAccuracy > 30) {
      // Fixes with accuracy worse than 30 are dropped without the walking or stationary checks.
      return newState;
    } else if (checkWalkingGps(gps)) {
      newState = DriveStartType.DRIVE_ENDING_BY_WALKING;
    } else if (checkStationary(gps)) {
      stateHolder.metadata.setString("kTripEndReason", EndReason.LOW_DISPLACEMENT);
      newState = getInitialState();
    }
    return newState;
  }

  @Override
  public DriveStartType onMotion(Motion motion) {
    DriveStartType newState = stateHolder.state;
    if (motion != null) {
      if (checkWalkingMotion(motion)) {
        newState = DriveStartType.DRIVE_ENDING_BY_WALKING;
      }
    }
    return newState;
  }

  @Override
  protected DriveStartType getStateForMode(GallevoDriveDetectionMode driveDetectionMode) {
    DriveStartType newState;

    switch (driveDetectionMode) {
      case AUTO_OFF:
        stateHolder.metadata.setString("kTripEndReason",
            EndReason.AUTO_OFF);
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
    switch (oldStateTransition.state) {
      case START:
        // Coming from START, activity updates and the geofence monitor are restarted before the
        // timeout is cancelled and the drive is resumed.
        tripManager.startActivityUpdates();
        tripManager.startGeofenceMonitor();
        driveEndCallback.cancelTimeout();
        tripManager.resumeDrive();
        break;
      case READY_FOR_DRIVE:
      case READY_FOR_DRIVE_GPS_ON:
      case MAYBE_IN_DRIVE:
        Long startTimeStamp =
            (Long) oldStateTransition.metadata.values.get("kMaybeTripStartTimestamp");
        // When no start timestamp was stored, the current time is used; a stored value is passed
        // on as is, including -1.
        long timestamp = startTimeStamp == null ? (new Date()).getTime() : startTimeStamp;
        tripManager.startDrive(null, timestamp);
        driveEndCallback.cancelTimeout();
        // The same start time goes to the trip recorder, so the recorder and the trip manager
        // share one drive start.
        driveContextHolder.tripRecorder.startTime = timestamp;
        break;
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
        driveEndCallback.cancelTimeout();
        break;
      case MANUAL_DRIVE:
        reportIllegalFrom(oldStateTransition.state);
        break;
      default:
        break;
    }
    return;
  }

  @Override
  public DriveStartType onDriveConfirmed() {
    // Confirmation only cancels the drive-end timeout held since construction; the state does not
    // change.
    driveEndCallback.cancelTimeout();
    return stateHolder.state;
  }

  @Override
  public DriveStartType onManualDriveStart(String trackingId) {
    stateHolder.metadata.setString("kTripEndReason", EndReason.MANUAL_START);
    return DriveStartType.MANUAL_DRIVE;
  }

  @Override
  public DriveStartType onManualDriveEnd() {
    return stateHolder.state;
  }
}
