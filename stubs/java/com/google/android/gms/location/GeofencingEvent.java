// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Read from the intent a fence transition is sent with. A test fills such an intent with the
 * EXTRA_ keys below (EXTRA_TRIGGERING_GEOFENCES holds an ArrayList of Geofence).
 */
public final class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.GEOFENCE_ERROR_CODE";
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION";
    public static final String EXTRA_TRIGGERING_GEOFENCES = "com.google.android.gms.location.TRIGGERING_GEOFENCES";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.TRIGGERING_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
                            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null for a null intent; -1 stands for a missing error code or transition. */
    @SuppressWarnings("unchecked")
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Any transition value is passed through, whereas the real fromIntent reports -1 unless
        // the transition is an enter, exit or dwell.
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                (ArrayList<Geofence>) intent.getSerializableExtra(EXTRA_TRIGGERING_GEOFENCES),
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
