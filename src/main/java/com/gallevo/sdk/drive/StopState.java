/*
 * Terminal state. On entry it cancels the drive timeout, ends any trip with TEARDOWN, stops
 * high-power managers, location tracking, activity updates, the geofence and activity monitoring,
 * and clears walking and stationary evidence. Every event and mode change afterwards returns STOP,
 * so none of its own handlers leads out of it.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.location.TripManager;

public final class StopState extends DriveState {

    public StopState(DriveDetectionContext driveContext) {
        super(DriveStartType.STOP, driveContext, 4);
    }

    @Override
    public final void onStateEntered(final StateTransition fromState,
                                     final TripManager tripManager,
                                     final DriveEndCallback callback) {
        // The teardown ignores fromState, so the same steps run whichever state was left.
        callback.cancelTimeout();
        tripManager.stopDrive(EndReason.TEARDOWN);
        tripManager.stopHighPowerManagers();
        tripManager.stopLocationTracking();
        tripManager.stopActivityUpdates();
        tripManager.stopGeofenceMonitor();
        tripManager.stopActivityMonitor();
        driveContextHolder.resetWalkingClassifier();
        driveContextHolder.stationaryDetector = null;
    }

    @Override
    public final DriveStartType onActivityRecognition(
            final ActivityRecognitionResult activityResult) {
        return stateHolder.state;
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
        return stateHolder.state;
    }

    @Override
    public final DriveStartType onManualDriveStart(final String tripId) {
        return stateHolder.state;
    }

    @Override
    public final DriveStartType onManualDriveEnd() {
        return stateHolder.state;
    }

    @Override
    protected final DriveStartType getStateForMode(GallevoDriveDetectionMode mode) {
        // Mode changes, including AUTO_OFF, keep the machine in STOP.
        return stateHolder.state;
    }
}
