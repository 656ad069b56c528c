/*
 * Holds a user-started drive. Sensor events, drive confirmation and detection-mode changes leave
 * it unchanged, and a second manual start is only logged. Only a manual drive end leaves,
 * recording MANUAL_STOP and going to getInitialState. On entry it starts a drive tagged with the
 * tracking id, first ending any automatic drive in progress.
 */
package com.gallevo.sdk.drive;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;
import com.gallevo.sdk.utilities.Logger;

final class ManualDriveState extends DriveState {

  private String trackingId;
  private Context context;

  public ManualDriveState(String trackingId,
                        DriveDetectionContext driveContext, Context context) {
    super(DriveStartType.MANUAL_DRIVE, driveContext, 0);
    this.trackingId = trackingId;
    this.context = context;
  }

  @Override
  public DriveStartType onActivityRecognition(ActivityRecognitionResult activityRecognitionResult) {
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
  public DriveStartType onDriveConfirmed() {
    return stateHolder.state;
  }

  @Override
  public DriveStartType onManualDriveStart(String newTrackingId) {
    Logger.log("Manual trip with tracking Id " + newTrackingId + " already in progress");
    // Returning MANUAL_DRIVE keeps the current trip with its original tracking id; the new id is
    // only logged.
    return DriveStartType.MANUAL_DRIVE;
  }

  @Override
  public DriveStartType onManualDriveEnd() {
    stateHolder.metadata.setString("kTripEndReason",
        EndReason.MANUAL_STOP);
    return getInitialState();
  }

  @Override
  protected DriveStartType getStateForMode(GallevoDriveDetectionMode driveDetectionMode) {
    return stateHolder.state;
  }

  @Override
  public void onStateEntered(StateTransition oldStateTransition,
      TripManager tripManager,
      DriveEndCallback driveEndCallback) {
    switch (oldStateTransition.state) {
      case START:
        tripManager.resumeDrive();
        break;
      // From MAYBE_IN_DRIVE or READY_FOR_DRIVE, activity updates are stopped as well; from
      // READY_FOR_DRIVE_GPS_ON they are not.
      case MAYBE_IN_DRIVE:
      case READY_FOR_DRIVE:
        tripManager.stopActivityUpdates();
        // A null timestamp is passed here, whereas InDriveState always supplies one.
        tripManager.startDrive(trackingId, null);
        driveContextHolder.resetWalkingClassifier();
        break;
      case READY_FOR_DRIVE_GPS_ON:
        tripManager.startDrive(trackingId, null);
        driveContextHolder.resetWalkingClassifier();
        break;
      case AUTO_DETECTION_OFF:
        tripManager.startDrive(trackingId, null);
        break;
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
      case IN_DRIVE:
        // The automatic drive is stopped with the previous transition's end reason before
        // startDrive runs, so it ends before the manual drive begins.
        tripManager.stopActivityUpdates();
        tripManager.stopDrive(
            oldStateTransition.metadata.getString("kTripEndReason"));
        driveEndCallback.cancelTimeout();
        tripManager.startDrive(trackingId, null);
        driveContextHolder.resetWalkingClassifier();
        break;
      default:
        break;
    }
    return;
  }
}
