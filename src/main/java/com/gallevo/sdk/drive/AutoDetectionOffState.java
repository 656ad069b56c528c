/*
 * Represents drive detection switched off. Activity, GPS, motion, drive confirmation and manual
 * drive end all leave the state unchanged. Only a manual drive start, which goes straight to
 * MANUAL_DRIVE, or a mode change back to AUTO_ON moves away from it. On entry it shuts down
 * whatever the previous state had running, so the cleanup depends on which state the machine came
 * from.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;

public final class AutoDetectionOffState extends DriveState {
  public AutoDetectionOffState(DriveDetectionContext driveContext) {
    super(DriveStartType.AUTO_DETECTION_OFF, driveContext, 4);
  }

  @Override
  public DriveStartType onActivityRecognition(ActivityRecognitionResult result) {
    return stateHolder.state;
  }

  @Override
  public DriveStartType onGpsUpdate(GPS gps) {
    return stateHolder.state;
  }

  @Override
  public DriveStartType onMotion(Motion motion) {
    return stateHolder.state;
  }

  @Override
  protected DriveStartType getStateForMode(GallevoDriveDetectionMode driveDetectionMode) {
    DriveStartType newState;

    switch (driveDetectionMode) {
      // Turning detection back on leaves through getInitialState() rather than naming a target
      // state directly.
      case AUTO_ON:
        newState = getInitialState();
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
    // Cleanup matches what each earlier state had started. Coming from READY_FOR_DRIVE_GPS_ON,
    // only location tracking is stopped. MAYBE_IN_DRIVE stops all four services and also resets
    // the walking classifier.
    switch (oldStateTransition.state) {
      case READY_FOR_DRIVE:
        tripManager.stopActivityUpdates();
        tripManager.stopGeofenceMonitor();
        break;
      case READY_FOR_DRIVE_GPS_ON:
        tripManager.stopLocationTracking();
        break;
      case MAYBE_IN_DRIVE:
        tripManager.stopActivityUpdates();
        tripManager.stopLocationTracking();
        tripManager.stopGeofenceMonitor();
        tripManager.stopActivityMonitor();
        driveContextHolder.resetWalkingClassifier();
        break;
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
      case IN_DRIVE:
        // The three automatic drive states cancel the drive-end timeout, then end the recorded
        // drive with the end reason stored in the previous transition's metadata.
        driveEndCallback.cancelTimeout();
        tripManager.stopDrive(
            oldStateTransition.metadata.getString("kTripEndReason"));
        tripManager.stopActivityUpdates();
        tripManager.stopGeofenceMonitor();
        tripManager.stopActivityMonitor();
        driveContextHolder.resetWalkingClassifier();
        break;
      case MANUAL_DRIVE:
        // A manual drive is ended the same way, but without cancelling a timeout, stopping the
        // activity monitor or resetting the walking classifier.
        tripManager.stopDrive(
            oldStateTransition.metadata.getString("kTripEndReason"));
        tripManager.stopActivityUpdates();
        tripManager.stopGeofenceMonitor();
        break;
      default:
        break;
    }
    return;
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
    return stateHolder.state;
  }
}
