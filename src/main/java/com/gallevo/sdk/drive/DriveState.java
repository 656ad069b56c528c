/*
 * Base class for each state of the drive detection state machine. Each state holds a
 * StateTransition (its DriveStartType plus trip metadata), a DriveDetectionContext and a priority.
 * Subclasses react to activity recognition, GPS, motion, drive confirmation and manual start or
 * end events by returning the next DriveStartType. The shown states return their own state for
 * events they ignore. The helpers here feed the context's walking classifier, stationary detector
 * and trip recorder, so their evidence is shared across states. onStateEntered receives the
 * previous state's transition, letting the new state tear down what the old one started.
 */
package com.gallevo.sdk.drive;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.location.TripManager;
import com.gallevo.sdk.thrift.TripStartDetectionModeAndroid;
import com.gallevo.sdk.utilities.TripValidator;

public abstract class DriveState {

    /**
     * Pairs a state with its metadata. A new transition always starts with its own empty
     * TripMetadata, so readers such as onStateEntered can query it without a null check.
     */
    public static final class StateTransition {
        public DriveStartType state;
        public TripMetadata metadata;

        public StateTransition() {
            metadata = new TripMetadata();
        }
    }

    protected StateTransition stateHolder;
    protected DriveDetectionContext driveContextHolder;
    protected int priority;

    public DriveState(DriveStartType state, DriveDetectionContext driveContext, int priority) {
        this.stateHolder = new StateTransition();
        this.stateHolder.state = state;
        this.driveContextHolder = driveContext;
        this.priority = priority;
    }

    /**
     * Returns the holder object itself rather than a copy, so metadata written through it is seen
     * by anyone holding the same transition.
     */
    public final StateTransition getTransition() {
        return stateHolder;
    }

    public final DriveStartType getState() {
        return stateHolder.state;
    }

    /**
     * WalkingClassifier lives in the shared context, so walking evidence carries over between
     * states until the context resets it.
     */
    protected final boolean checkWalkingGps(final GPS gps) {
        WalkingClassifier walkingClassifier = driveContextHolder.walkingClassifier;
        walkingClassifier.updateGps(gps);
        return walkingClassifier.isWalking();
    }

    protected final boolean checkWalkingMotion(final Motion motion) {
        WalkingClassifier walkingClassifier = driveContextHolder.walkingClassifier;
        walkingClassifier.updateMotion(motion);
        return walkingClassifier.isWalking();
    }

    // Evaluated once, 8 minutes after the recorded start time.
    final boolean checkAutoStart(final GPS gps) {
        TripRecorder tripRecorder = driveContextHolder.tripRecorder;
        // A startTime of -1 means no drive is being recorded, which is the value TripRecorder.stop
        // sets.
        if (!tripRecorder.evaluated && tripRecorder.startTime != -1) {
            // 8 * 1000 * 60 = 480000 ms. For example, with a start of 1,000,000 the check runs on
            // the first GPS point at or after 1,480,000. Until then the stored tripInvalid is
            // returned.
            if (gps.timestamp - tripRecorder.startTime >= 8 * 1000 * 60) {
                // Builds an auto-start trip covering exactly the first 8 minutes and validates it
                // against the stored GPS points in that window. The evaluated flag latches the
                // result, so later calls return the same tripInvalid until the recorder is
                // stopped.
                Trip trip = new Trip();
                trip.autoStart = true;
                trip.timestamp = tripRecorder.startTime;
                trip.timestampEnd = tripRecorder.startTime + 8 * 1000 * 60;
                tripRecorder.tripInvalid = !TripValidator.isValidTrip(trip,
                        tripRecorder.dataStore.getGpsPoints(trip.timestamp, trip.timestampEnd));
                tripRecorder.evaluated = true;
            }
        }
        return tripRecorder.tripInvalid;
    }

    final boolean checkStationary(final GPS gps) {
        StationaryDetector stationaryDetector = driveContextHolder.stationaryDetector;
        // The detector is created lazily on the first GPS fix and anchored at that fix's
        // timestamp. States set the context field to null to restart detection from the next fix.
        if (stationaryDetector == null) {
            if (driveContextHolder.stationaryDetector == null) {
                driveContextHolder.stationaryDetector = new StationaryDetector(gps.timestamp);
            }
            stationaryDetector = driveContextHolder.stationaryDetector;
        }
        stationaryDetector.update(gps);
        return stationaryDetector.isStationary();
    }

    /**
     * Default exit hook does nothing; subclasses override it when leaving a state needs cleanup.
     */
    public void onStateExited(final StateTransition toState, final TripManager tripManager) {
    }

    public abstract void onStateEntered(final StateTransition fromState,
                                        final TripManager tripManager,
                                        final DriveEndCallback callback);

    public abstract DriveStartType onActivityRecognition(
            final ActivityRecognitionResult activityResult);

    public abstract DriveStartType onGpsUpdate(final GPS gps);

    public abstract DriveStartType onMotion(final Motion motion);

    public abstract DriveStartType onDriveConfirmed();

    public abstract DriveStartType onManualDriveStart(final String tripId);

    public abstract DriveStartType onManualDriveEnd();

    protected abstract DriveStartType getStateForMode(final GallevoDriveDetectionMode mode);

    public final DriveStartType onModeChanged(DriveDetectionContext driveContext) {
        // The new state is computed from the incoming context's mode before that context is
        // adopted. The context is then replaced whatever state is returned.
        DriveStartType newState = getStateForMode(driveContext.driveDetectionMode);
        driveContextHolder = driveContext;
        return newState;
    }

    protected final void reportIllegalFrom(DriveStartType state) {
        new IllegalStateException("Illegal TSM state " +
                stateHolder.state.name() + " from " + state.name());
    }

    protected final void reportIllegalTo(DriveStartType state) {
        new IllegalStateException("Illegal TSM state " +
                state.name() + " from " + stateHolder.state.name());
    }

    protected final void reportIllegalState(String msg) {
        new IllegalStateException("Illegal state " + stateHolder.state.name() + " msg: " + msg);
    }

    /**
     * Reads both modes from the current context.
     */
    final DriveStartType getInitialState() {
        return initialState(driveContextHolder.driveDetectionMode,
                driveContextHolder.startDetectionMode);
    }

    static DriveStartType initialState(final GallevoDriveDetectionMode detectionMode,
                                       final TripStartDetectionModeAndroid startDetectionMode) {
        // AUTO_OFF wins whatever the start mode is. Otherwise, NoGoogleActivityRecognitionMode
        // starts in READY_FOR_DRIVE_GPS_ON.
        switch (detectionMode) {
            // default is listed first, but a Java switch matches case labels regardless of their
            // order, so AUTO_OFF still reaches its own case.
            default:
                switch (startDetectionMode) {
                    case NoGoogleActivityRecognitionMode:
                        return DriveStartType.READY_FOR_DRIVE_GPS_ON;
                    default:
                        return DriveStartType.READY_FOR_DRIVE;
                }
            case AUTO_OFF:
                return DriveStartType.AUTO_DETECTION_OFF;
        }
    }
}
