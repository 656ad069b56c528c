/*
 * Idle state that waits for signs of driving. On entry it starts or tears down services depending
 * on the state it came from. Each activity recognition result is scored together with the previous
 * one to decide whether to move to MAYBE_IN_DRIVE. Drive confirmation also moves there, a manual
 * start moves to MANUAL_DRIVE, and AUTO_OFF mode moves to AUTO_DETECTION_OFF. GPS and motion
 * events leave the state unchanged.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;

public final class ReadyForDriveState extends DriveState {

    /**
     * May be null when constructed, in which case the first result is only recorded and the state
     * stays READY_FOR_DRIVE.
     */
    private ActivityRecognitionResult lastActivity = null;

    public ReadyForDriveState(DriveDetectionContext driveContext,
                              ActivityRecognitionResult lastActivity) {
        super(DriveStartType.READY_FOR_DRIVE, driveContext, 4);
        this.lastActivity = lastActivity;
    }

    @Override
    public final void onStateEntered(final StateTransition fromState,
                                     final TripManager tripManager,
                                     final DriveEndCallback callback) {
        switch (fromState.state) {
            case AUTO_DETECTION_OFF:
                startDetection(tripManager);
                break;
            case MANUAL_DRIVE:
                // Ending a manual drive uses the end reason the previous state stored in its
                // metadata.
                tripManager.stopDrive(fromState.metadata.getString("kTripEndReason"));
                startDetection(tripManager);
                break;
            case START:
                // Coming from START, any partial trip is saved before detection restarts.
                tripManager.savePartialTrip();
                startDetection(tripManager);
                break;
            case MAYBE_IN_DRIVE:
                // Leaving MAYBE_IN_DRIVE stops only tracking and activity monitoring and clears
                // walking evidence; activity updates and the geofence are not touched here.
                tripManager.stopLocationTracking();
                tripManager.stopActivityMonitor();
                driveContextHolder.resetWalkingClassifier();
                break;
            case DRIVE_ENDING:
                // fall through
            case DRIVE_ENDING_BY_WALKING:
                // fall through
            case IN_DRIVE:
                // Leaving a drive cancels the pending timeout, ends the trip with the stored
                // reason, and resets the recorder and stationary detector so the next drive starts
                // fresh.
                callback.cancelTimeout();
                tripManager.stopDrive(fromState.metadata.getString("kTripEndReason"));
                tripManager.stopActivityMonitor();
                driveContextHolder.resetWalkingClassifier();
                driveContextHolder.tripRecorder.stop();
                driveContextHolder.stationaryDetector = null;
                break;
            case READY_FOR_DRIVE_GPS_ON:
                reportIllegalFrom(fromState.state);
                break;
        }
    }

    private void startDetection(final TripManager tripManager) {
        tripManager.startActivityUpdates();
        tripManager.startGeofenceMonitor();
    }

    @Override
    public final DriveStartType onActivityRecognition(
            final ActivityRecognitionResult activityResult) {
        final int currentConfidence = TripStateMachine.getConfidence(activityResult);
        final int lastConfidence = (lastActivity != null) ? TripStateMachine.getConfidence(
                lastActivity) : -1;

        final DriveStartType newState;
        if (lastConfidence != -1) {
            // For example, last 50 and current 40 gives 50+80=130, so MAYBE_IN_DRIVE. Last 40 and
            // current 30 gives 100, and since 40<48 the state stays READY_FOR_DRIVE. Last 60 and
            // current 10 gives 80, but 60≥48, so MAYBE_IN_DRIVE.
            if (lastConfidence + 2 * currentConfidence >= 120) {
                newState = DriveStartType.MAYBE_IN_DRIVE;
            } else if (lastConfidence < 48) {
                newState = DriveStartType.READY_FOR_DRIVE;
            } else {
                newState = DriveStartType.MAYBE_IN_DRIVE;
            }
        } else {
            newState = DriveStartType.READY_FOR_DRIVE;
        }
        // Stored whatever the outcome, so the next result is scored against this one.
        lastActivity = activityResult;
        return newState;
    }

    @Override
    public final DriveStartType onGpsUpdate(final GPS gps) {
        return stateHolder.state;
    }

    @Override
    public final DriveStartType onMotion(final Motion motion) {
        return stateHolder.state;
    }

    @Override
    public final DriveStartType onDriveConfirmed() {
        return DriveStartType.MAYBE_IN_DRIVE;
    }

    @Override
    public final DriveStartType onManualDriveStart(final String tripId) {
        return DriveStartType.MANUAL_DRIVE;
    }

    @Override
    public final DriveStartType onManualDriveEnd() {
        return stateHolder.state;
    }

    @Override
    protected final DriveStartType getStateForMode(GallevoDriveDetectionMode mode) {
        switch (mode) {
            default:
                break;
            case AUTO_OFF:
                return DriveStartType.AUTO_DETECTION_OFF;
        }
        return stateHolder.state;
    }
}
