/*
 * Watches a drive that may be ending and either resumes it, hands it to walking-based ending, or
 * ends it. Vehicle evidence returns IN_DRIVE: three activity samples with confidence of at least
 * 90, or five stored GPS speeds at or above the walking state's threshold. Walking GPS or motion
 * moves to DRIVE_ENDING_BY_WALKING. On-foot or bicycle activity after 150 seconds, a stationary or
 * auto-start fix, or the driveEndingTimeoutSeconds limit ends the drive via getInitialState with a
 * reason in kTripEndReason. Time is kept in whole seconds, so millisecond GPS timestamps are
 * divided by 1000 before the timeout check.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;

import java.util.ArrayList;
import java.util.Date;

public final class DriveEndingState extends DriveState {

  private long startSeconds = -1;
  private int inVehicleCount = 0;

  // Stored Values
  private GPS lastGps;
  private ArrayList<Double> speeds = new ArrayList<Double>(32);

  public DriveEndingState(DriveDetectionContext driveContext) {
    super(DriveStartType.DRIVE_ENDING, driveContext, 0);
    // Both the timeout and the 150-second walking guard are measured from this construction time,
    // in seconds.
    startSeconds = (new Date()).getTime() / 1000L;
  }

  private DriveStartType checkTimeout(long timestampSeconds) {
    DriveStartType newState = stateHolder.state;
    long period = timestampSeconds - startSeconds;
    // The comparison is strictly greater. With the default of 300 seconds and a start of 1000, a
    // time of 1300 keeps the state and 1301 ends the drive with DRIVE_TIMEOUT.
    if (period > DriveDetectionThresholds.driveEndingTimeoutSeconds) {
      stateHolder.metadata.setString(
          "kTripEndReason",
          EndReason.DRIVE_TIMEOUT
      );
      newState = getInitialState();
    }
    return newState;
  }


  @Override
  public DriveStartType onActivityRecognition(ActivityRecognitionResult activityRecognitionResult) {
    DriveStartType newState = stateHolder.state;
    long now = (new Date()).getTime() / 1000L;
    long duration = now - startSeconds;

    DetectedActivity topActivity = activityRecognitionResult.getMostProbableActivity();
    boolean acceptableActivity = DetectedActivity.ON_FOOT == topActivity.getType() ||
        DetectedActivity.ON_BICYCLE == topActivity.getType();
    // Example: entered at second 1000, an on-foot result with confidence 60 at second 1100 gives a
    // duration of 100. That fails the 150-second guard and falls through to vehicle counting.
    if (acceptableActivity && topActivity.getConfidence() > 50 &&
       duration > 150) {
      stateHolder.metadata.setString(
          "kTripEndReason",
          EndReason.WALKING_ACTIVITY
      );
      newState = getInitialState();
    } else {
      int confidence = TripStateMachine.getConfidence(activityRecognitionResult);
      if (confidence >= 90) {
        ++inVehicleCount;
      }

      if (inVehicleCount >= 3) {
        newState = DriveStartType.IN_DRIVE;
        inVehicleCount = 0;
      } else {
        newState = checkTimeout(now);
      }
    }
    return newState;
  }

  @Override
  public DriveStartType onGpsUpdate(GPS gps) {
    DriveStartType newState = stateHolder.state;
    if (checkAutoStart(gps)) {
      stateHolder.metadata.setString(
          "kTripEndReason",
          EndReason.INVALID_TRIP);
      newState = getInitialState();
    } else if (gps.horizontalAccuracy > 30) {
      // Inaccurate fixes feed only the timeout; the walking, stationary and speed checks need
      // accuracy of 30 or better.
      newState = checkTimeout(gps.timestamp / 1000L);
    } else {
      if (checkWalkingGps(gps)) {
        newState = DriveStartType.DRIVE_ENDING_BY_WALKING;
      } else if (checkStationary(gps)) {
        stateHolder.metadata.setString(
            "kTripEndReason",
            EndReason.LOW_DISPLACEMENT
        );
        newState = getInitialState();
      } else {
        double speed = gps.rawSpeed;
        if (gps.rawSpeed < 0 && lastGps != null) {
          speed = gps.estimatedAverageSpeedFrom(lastGps);
        }

        lastGps = gps;
        speeds.add(speed);

        int numSpeedPoints = 0;
        for (Double d : speeds) {
          numSpeedPoints += (d >= DriveEndingByWalkingState.SPEED_THRESHOLD_RAW_MPS) ? 1 : 0;
        }

        // Five qualifying speeds are needed here, two more than in DriveEndingByWalkingState, and
        // they may be spread over the whole stay.
        boolean isInVehicle = numSpeedPoints >= 5;
        if (isInVehicle) {
          newState = DriveStartType.IN_DRIVE;
        } else {
          newState = checkTimeout(lastGps.timestamp / 1000L);
        }
      }
    }
    return newState;
  }

  @Override
  public DriveStartType onMotion(Motion motion) {
    DriveStartType newState = stateHolder.state;
    // Motion only triggers the walking hand-off; unlike GPS and activity events, it never checks
    // the timeout.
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
      case MANUAL_DRIVE:
      case READY_FOR_DRIVE:
      case READY_FOR_DRIVE_GPS_ON:
      case MAYBE_IN_DRIVE:
      case DRIVE_ENDING_BY_WALKING:
        reportIllegalFrom(oldStateTransition.state);
        break;
      default:
        break;
    }
    return;
  }

  @Override
  public DriveStartType onDriveConfirmed() {
    return DriveStartType.IN_DRIVE;
  }

  @Override
  public DriveStartType onManualDriveStart(String trackingId) {
    stateHolder.metadata.setString("kTripEndReason",
        EndReason.MANUAL_START);
    return DriveStartType.MANUAL_DRIVE;
  }

  @Override
  public DriveStartType onManualDriveEnd() {
    return stateHolder.state;
  }
}
