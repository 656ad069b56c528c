/*
 * Per-drive record for the auto-start check: the start time (-1 when none), the cached invalid
 * flag and whether evaluation has run. stop resets all three.
 */
package com.gallevo.sdk.drive;

import com.gallevo.sdk.database.DataPointStore;

final public class TripRecorder {

    DataPointStore dataStore;
    long startTime = -1;
    boolean tripInvalid = false;
    boolean evaluated = false;

    public TripRecorder(DataPointStore dataStore) {
        this.dataStore = dataStore;
        stop();
    }

    public final void stop() {
        startTime = -1;
        tripInvalid = false;
        evaluated = false;
    }
}
