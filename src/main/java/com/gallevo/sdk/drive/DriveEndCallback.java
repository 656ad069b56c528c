/*
 * Holds the state machine, the scheduled executor and a pending drive timeout. cancelTimeout stops
 * a pending timeout without interrupting one already running and clears the reference, so calling
 * it again does nothing.
 */
package com.gallevo.sdk.drive;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public final class DriveEndCallback {

    ScheduledExecutorService executorService;
    private TripStateMachine stateMachine;
    private ScheduledFuture<?> timeoutFuture;

    public DriveEndCallback(final TripStateMachine stateMachine,
                            final ScheduledExecutorService executorService) {
        this.stateMachine = stateMachine;
        this.executorService = executorService;
    }

    public synchronized final void cancelTimeout() {
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
    }
}
