/*
 * Runs drive detection as a series of DriveState objects, with one current at a time. Callers feed
 * in activity, GPS, motion, geofence, mode and manual-drive events. The current state answers each
 * event with the DriveStartType to move to, or null to stay, and transition builds the next state
 * and runs the exit and entry hooks. Every state shares the detection context, the TripManager and
 * the DriveEndCallback. Events have no effect until start is called, and stop shuts down through
 * the STOP state.
 */
package com.gallevo.sdk.drive;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.location.TripManager;
import com.gallevo.sdk.thrift.TripStartDetectionModeAndroid;
import com.gallevo.sdk.utilities.Logger;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Drives the state machine. Every public entry point is synchronized, so events and transitions on
 * one instance run one at a time.
 */
public final class TripStateMachine {

    /**
     * The single active state; only start and transition replace it.
     */
    DriveState currentState;

    private TripManager tripManager;
    /**
     * The latest activity result, handed to each new ReadyForDriveState.
     */
    private ActivityRecognitionResult lastActivity;
    /**
     * Built once with a reference to this machine. It is passed to every entry hook and to
     * InDriveState when that state is created.
     */
    DriveEndCallback driveEndCallback;

    private Context context;
    /**
     * The context shared by every state. setMode changes its detection mode in place rather than
     * replacing the object.
     */
    DriveDetectionContext driveContextHolder;
    /**
     * True between start and stop; every event entry point returns early while it is false.
     */
    private boolean started = false;

    /**
     * Only stores the dependencies and builds the context and the callback; no state exists until
     * start.
     */
    public TripStateMachine(final Context applicationContext,
                            final GallevoDriveDetectionMode detectionMode,
                            final TripStartDetectionModeAndroid startDetectionMode,
                            final TripManager tripManager,
                            final DataPointStore dataStore,
                            final ScheduledExecutorService executorService) {
        this.tripManager = tripManager;
        this.driveEndCallback = new DriveEndCallback(this, executorService);
        this.context = applicationContext;
        this.driveContextHolder =
                new DriveDetectionContext(detectionMode, startDetectionMode, dataStore);
    }

    public synchronized final void start(DriveStartType type) {
        // START has no state class. It serves only as the origin passed to the first state, so
        // ReadyForDriveState saves a partial trip and starts detection.
        this.currentState = createState(type, driveContextHolder, null);

        // Only the state field of this transition is set here.
        final DriveState.StateTransition startTransition = new DriveState.StateTransition();
        startTransition.state = DriveStartType.START;

        Logger.log("UserState starting with %s", type.name());

        // No exit hook runs, since there is no earlier state object; calling start a second time
        // would replace the current state without exiting it.
        currentState.onStateEntered(startTransition, tripManager, driveEndCallback);
        // Set only after the first state has finished entering, so events arriving earlier are
        // dropped.
        started = true;
    }

    public synchronized final void stop() {
        // Goes through transition so that the current state's exit hook runs and StopState does
        // the cleanup. If the machine is already in STOP, nothing happens.
        transition(DriveStartType.STOP, null);
        // Cleared after the STOP transition, so the StopState stays current but no further events
        // reach it.
        started = false;
    }

    public synchronized final DriveStartType getInitialState() {
        // Derived from the modes held in the context, without creating or entering any state.
        return DriveState.initialState(driveContextHolder.driveDetectionMode,
                driveContextHolder.startDetectionMode);
    }

    public synchronized final void onActivityRecognition(
            final ActivityRecognitionResult activityResult) {
        // Events that arrive before start() or after stop() are dropped.
        if (!started) {
            Logger.log("TripStateMachine not started");
            return;
        }

        // The current state picks the next state from the activity result; null keeps the current
        // one.
        transition(currentState.onActivityRecognition(activityResult), null);
        // Updated after the transition, so a ReadyForDriveState created by this event receives the
        // previous result, not this one.
        lastActivity = activityResult;
    }

    public synchronized final void onGps(final GPS gps) {
        if (!started) {
            Logger.log("TripStateMachine not started");
            return;
        }
        transition(currentState.onGpsUpdate(gps), null);
    }

    public synchronized final void onMotion(final Motion motion) {
        if (!started) {
            Logger.log("TripStateMachine not started");
            return;
        }
        transition(currentState.onMotion(motion), null);
    }

    public synchronized final void onGeofenceBreached() {
        if (!started) {
            Logger.log("TripStateMachine not started");
            return;
        }
        Logger.log("Geofence breached.");
        // A geofence breach is reported to the current state as a confirmed drive.
        transition(currentState.onDriveConfirmed(), null);
    }

    public synchronized final void setMode(final GallevoDriveDetectionMode newMode) {
        // Before start() the new mode is not recorded at all.
        if (newMode != driveContextHolder.driveDetectionMode && started) {
            driveContextHolder.driveDetectionMode = newMode;
            // The mode is stored in the shared context before onModeChanged runs, so the context
            // passed to it, and to any state the transition creates, already carries the new mode.
            transition(currentState.onModeChanged(driveContextHolder), null);
        }
    }

    public synchronized final void startManualDrive(final String tripId) {
        if (!started) {
            Logger.log("TripStateMachine not started");
            return;
        }
        // The trip id is forwarded only here. createState uses it only for MANUAL_DRIVE.
        transition(currentState.onManualDriveStart(tripId), tripId);
    }

    public synchronized final void stopManualDrive() {
        if (!started) {
            Logger.log("TripStateMachine not started");
            return;
        }
        // The stop carries no id; only startManualDrive forwards one.
        transition(currentState.onManualDriveEnd(), null);
    }

    private void transition(DriveStartType newState,
                            String manualDriveId) {
        // A null result or the same state means "stay". No hooks run in that case.
        if ((newState == null) || (currentState.getState() == newState)) {
            return;
        }

        // Kept so that its exit hook and transition are still reachable after currentState is
        // replaced.
        final DriveState prevState = currentState;
        Logger.log("UserState changing from " + prevState.getState().name() +
                " to " + newState.name());
        // The new state is built first. The old state's exit hook then sees the new state's
        // transition, and the new state's entry hook sees the old state's transition, including
        // its metadata.
        currentState = createState(newState, driveContextHolder, manualDriveId);
        prevState.onStateExited(currentState.getTransition(), tripManager);
        currentState.onStateEntered(prevState.getTransition(), tripManager, driveEndCallback);
    }

    /**
     * Returns null for START and for any state without a case.
     */
    private DriveState createState(DriveStartType newState,
                                   DriveDetectionContext driveContext,
                                   String manualDriveId) {
        DriveState state = null;
        // Each case builds a new state object, so no state instance is reused across transitions.
        switch (newState) {
            case READY_FOR_DRIVE:
                // lastActivity is null when no activity result has been recorded yet, as on the
                // first start.
                state = new ReadyForDriveState(driveContext, lastActivity);
                break;
            case READY_FOR_DRIVE_GPS_ON:
                state = new ReadyForDriveGpsOnState(driveContext);
                break;
            case MAYBE_IN_DRIVE:
                state = new MaybeInDriveState(driveContext);
                break;
            case IN_DRIVE:
                // Only this state receives the DriveEndCallback when it is constructed; the other
                // states get it through onStateEntered.
                state = new InDriveState(
                        driveContext, driveEndCallback);
                break;
            case DRIVE_ENDING:
                state = new DriveEndingState(driveContext);
                break;
            case DRIVE_ENDING_BY_WALKING:
                state = new DriveEndingByWalkingState(driveContext);
                break;
            case MANUAL_DRIVE:
                // manualDriveId is null unless the transition came from startManualDrive, and only
                // this state receives the application context.
                state = new ManualDriveState(manualDriveId, driveContext, context);
                break;
            case AUTO_DETECTION_OFF:
                state = new AutoDetectionOffState(driveContext);
                break;
            case STOP:
                state = new StopState(driveContext);
                break;
            default:
                new IllegalStateException("Cannot transition to state: " + newState.name());
        }
        return state;
    }

    // Confidence reported for the in-vehicle activity, or 0 if it is absent.
    static int getConfidence(final ActivityRecognitionResult activityResult) {
        // Scans the probable activities in order and returns the first in-vehicle match. For
        // example, walking at 60 and in vehicle at 30 gives 30.
        for (DetectedActivity activity : activityResult.getProbableActivities()) {
            if (activity.getType() == DetectedActivity.IN_VEHICLE) {
                return activity.getConfidence();
            }
        }
        return 0;
    }
}
