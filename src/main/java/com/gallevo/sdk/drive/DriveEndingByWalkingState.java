/*
 * Decides, after walking was suspected during a drive, whether the drive continues or has ended.
 * Three activity samples with confidence of at least 90, or three GPS speeds at or above
 * SPEED_THRESHOLD_RAW_MPS, return IN_DRIVE. A stationary or auto-start fix, or 60 seconds since
 * the object was built, ends the drive through getInitialState with a reason written to
 * kTripEndReason. The vehicle count, speed list and start time all live in this instance; only
 * inVehicleCount is ever reset, when IN_DRIVE is reached.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;

import java.util.ArrayList;
import java.util.Date;

final class DriveEndingByWalkingState extends DriveState {
  private static final int IN_VEHICLE_SAMPLES_TO_IN_DRIVE = 3;
  private static final int SPEED_SAMPLES_TO_IN_DRIVE_FROM_WALK = 3;
  private static final long DRIVE_ENDING_BY_WALKING_TIMEOUT_SECONDS = 60;
  static final double SPEED_THRESHOLD_RAW_MPS = 2.2351999282836914;

  private int inVehicleCount = 0;

  // Stored Values
  private GPS lastGps;
  private ArrayList<Double> speeds = new ArrayList<Double>(32);
  /**
   * Set at construction, in milliseconds, and never reassigned, so checkTimeout always measures
   * the 60-second limit from when this instance was built.
   */
  private long startMillis = (new Date()).getTime();

  DriveEndingByWalkingState(DriveDetectionContext driveContext) {
    super(DriveStartType.DRIVE_ENDING_BY_WALKING, driveContext, 4);
  }

  private DriveStartType checkTimeout(long timestamp) {
    DriveStartType newState = stateHolder.state;
    long period = timestamp - startMillis;
    // Example: with startMillis 1,000,000, a timestamp of 1,060,000 gives a period of 60,000,
    // which meets the 60 × 1000 limit and ends the drive with WALKING_DETECTOR.
    if (period >= DRIVE_ENDING_BY_WALKING_TIMEOUT_SECONDS * 1000) {
      stateHolder.metadata.setString(
          "kTripEndReason",
          EndReason.WALKING_DETECTOR
      );
      newState = getInitialState();
    }
    return newState;
  }

  @Override
  public DriveStartType onActivityRecognition(ActivityRecognitionResult activityRecognitionResult) {
    DriveStartType newState = stateHolder.state;
    int confidence = TripStateMachine.getConfidence(activityRecognitionResult);
    if (confidence  >= 90) {
      // Qualifying samples accumulate across the whole stay and are not reset by weaker ones, so
      // the three need not be consecutive.
      ++inVehicleCount;
    }
    if (inVehicleCount >= IN_VEHICLE_SAMPLES_TO_IN_DRIVE) {
      newState = DriveStartType.IN_DRIVE;
      inVehicleCount = 0;
    } else {
      newState = checkTimeout(new Date().getTime());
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
      newState = checkTimeout(gps.timestamp);
    } else if (checkStationary(gps)) {
      stateHolder.metadata.setString(
          "kTripEndReason",
          EndReason.LOW_DISPLACEMENT);
      newState = getInitialState();
    } else {
      double speed = gps.rawSpeed;
      // A negative raw speed is replaced by an estimate from the previous stored fix. On the first
      // fix it stays negative and so never counts toward the threshold.
      if (gps.rawSpeed < 0 && lastGps != null) {
        speed = gps.estimatedAverageSpeedFrom(lastGps);
      }

      lastGps = gps;
      speeds.add(speed);

      int numSpeedPoints = 0;
      // Counts every speed stored since construction. For example, 3.0, 1.0, 2.5 and 2.3 give
      // three qualifying points and return IN_DRIVE.
      for (Double d : speeds) {
        numSpeedPoints += (d >= SPEED_THRESHOLD_RAW_MPS) ? 1 : 0;
      }

      boolean isInDrive = numSpeedPoints >= SPEED_SAMPLES_TO_IN_DRIVE_FROM_WALK;
      if (isInDrive) {
        newState = DriveStartType.IN_DRIVE;
      } else {
        newState = checkTimeout(lastGps.timestamp);
      }
    }

    return newState;
  }

  @Override
  public DriveStartType onMotion(Motion motion) {
    return checkTimeout(motion.timestamp);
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
      case AUTO_ON:
        newState = stateHolder.state;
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
      case READY_FOR_DRIVE:
      case MANUAL_DRIVE:
      case READY_FOR_DRIVE_GPS_ON:
      case MAYBE_IN_DRIVE:
      case START:
      case AUTO_DETECTION_OFF:
        reportIllegalFrom(oldStateTransition.state);
        break;
      case DRIVE_ENDING:
      case IN_DRIVE:
        driveEndCallback.cancelTimeout();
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
