/*
 * Decides whether a possible drive start is real, counting activity results and GPS fixes
 * separately. Three activity samples with confidence of at least 90, or three stored GPS speeds of
 * at least 4.0, give IN_DRIVE. A confidence below 15 or exceeding maxDriveStartWaitMillis gives
 * READY_FOR_DRIVE, and walking GPS or motion gives getInitialState. The first qualifying sample
 * from either source records the start time under kMaybeTripStartTimestamp, which InDriveState
 * reads when it starts the drive.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.TripUtils;

import java.util.ArrayList;
import java.util.Date;

public final class MaybeInDriveState extends DriveState {

  private int positiveSampleCount = 0;
  private GPS firstGps;
  /**
   * Construction time in milliseconds; the activity path gives up once more than
   * maxDriveStartWaitMillis, 150,000 by default, has passed since then.
   */
  private long startMillis = (new Date()).getTime();
  private boolean startTimestampSet = false;

  // Stored values
  private ArrayList<Double> speeds = new ArrayList<Double>(32);
  private GPS lastGps;

  public MaybeInDriveState(DriveDetectionContext driveContext) {
    super(DriveStartType.MAYBE_IN_DRIVE, driveContext, 4);
    return;
  }

  private final void markTripStart(long timestamp) {
    // Only the first call stores a timestamp, so the earliest activity or GPS sample that reaches
    // this point wins.
    if (startTimestampSet) {
      // the timestamp has already been set
      return;
    }

    stateHolder.metadata.setLong(
        "kMaybeTripStartTimestamp",
        timestamp
    );

    startTimestampSet = true;
    return;
  }

  @Override
  public DriveStartType onActivityRecognition(ActivityRecognitionResult result) {
    DriveStartType resultIntoState;

    // Give up on the drive start once the maximum wait has passed.
    long currentTime = (new Date()).getTime();
    long duration = currentTime - startMillis;
    // This wall-clock check runs only on activity results; the GPS path instead measures the span
    // between its own first and last fix.
    if (duration > DriveDetectionThresholds.maxDriveStartWaitMillis) {
      return DriveStartType.READY_FOR_DRIVE;
    }


    int confidence = TripStateMachine.getConfidence(result);
    if (confidence >= 90) {
      // Example: confidences 95, 40, 92 and then 10 leave positiveSampleCount at 2, and the last
      // one returns READY_FOR_DRIVE. A third sample of 90 or more before that would have returned
      // IN_DRIVE.
      markTripStart(result.getTime());
      positiveSampleCount++;
      if (positiveSampleCount >= 3) {
        return DriveStartType.IN_DRIVE;
      }
    }

    if (confidence >= 15) {
      // don't change just yet
      resultIntoState = stateHolder.state;
    } else {
      resultIntoState = DriveStartType.READY_FOR_DRIVE;
    }

    return resultIntoState;
  }

  @Override
  public DriveStartType onGpsUpdate(GPS gps) {
    DriveStartType resultIntoState;

    // Inaccurate fixes are ignored entirely, including for the span check in evaluateSpeeds.
    if (gps.horizontalAccuracy > 30){
      return stateHolder.state;
    }

    if (checkWalkingGps(gps)) {
      resultIntoState = getInitialState();
    } else {
      double speed = gps.rawSpeed;
      // A negative raw speed falls back to an estimate from the previous fix. On the first fix it
      // stays negative and never counts.
      if (gps.rawSpeed < 0 && lastGps != null) {
        speed = gps.estimatedAverageSpeedFrom(lastGps);
        Logger.log("Estimated raw speed: " + speed);
      }

      // mark the trip start time
      markTripStart(gps.timestamp);

      // Set the first GPS data point in the transition
      if (firstGps == null) {
        firstGps = gps;
      }

      lastGps = gps;
      speeds.add(speed);

      resultIntoState = evaluateSpeeds();
    }

    return resultIntoState;
  }

  @Override
  public DriveStartType onMotion(Motion motion) {
    DriveStartType newState = stateHolder.state;
    if (motion != null) {
      if (checkWalkingMotion(motion)) {
        newState = getInitialState();
      }
    }
    return newState;
  }

  @Override
  public DriveStartType onDriveConfirmed() {
    // do nothing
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


  /*
  Returns READY_FOR_DRIVE once the GPS points span more than the maximum start wait,
  IN_DRIVE once at least three speeds reach 4 m/s, and the current state otherwise.
  */
  private DriveStartType evaluateSpeeds() {
    DriveStartType resultIntoState = stateHolder.state;
    // This is checked before counting speeds, so a fix whose span exceeds the wait returns
    // READY_FOR_DRIVE even when enough fast speeds are stored.
    if (firstGps != null && lastGps != null) {
      long numMilliSecondsForPoints = lastGps.timestamp - firstGps.timestamp;
      if (numMilliSecondsForPoints > DriveDetectionThresholds.maxDriveStartWaitMillis) {
        return DriveStartType.READY_FOR_DRIVE;
      }
    }

    int numSpeedPoints = 0;
    for (Double d : speeds) {
      // Speeds accumulate over the whole stay; for example, 4.5, 2.0, 4.0 and 6.1 give three
      // points and IN_DRIVE.
      numSpeedPoints += (d >= 4.0) ? 1 : 0;
    }
    Logger.log("Num speed points: " + numSpeedPoints);

    boolean isInVehicle = numSpeedPoints >= 3;
    if (isInVehicle) {
      return DriveStartType.IN_DRIVE;
    }

    return resultIntoState;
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
    switch (oldStateTransition.state) {
      case READY_FOR_DRIVE_GPS_ON:
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
      case IN_DRIVE:
      case MANUAL_DRIVE:
        reportIllegalFrom(oldStateTransition.state);
        break;
      case READY_FOR_DRIVE:
        // From READY_FOR_DRIVE, location tracking and the activity monitor start here. Other
        // entries rely on reportIllegalFrom.
        tripManager.startLocationTracking(TripUtils.createLocationRequest());
        driveContextHolder.resetWalkingClassifier();
        tripManager.startActivityMonitor();
        break;
      default:
        break;
    }
    return;
  }

}
