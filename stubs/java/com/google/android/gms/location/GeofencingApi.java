// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watching fences is the phone's sensing: the stand-in only keeps the fences (by request id, a new
 * one replacing an old one of the same id) and the PendingIntent an exit is sent to.
 */
public final class GeofencingApi {
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private PendingIntent pendingIntent;

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(
            GoogleApiClient client, List<Geofence> fences, PendingIntent intent) {
        for (Geofence fence : fences) {
            geofences.put(fence.getRequestId(), fence);
        }
        // One intent serves all fences, so a later add redirects earlier fences too, whereas Play
        // services keeps each fence tied to the PendingIntent it was added with.
        pendingIntent = intent;
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(
            GoogleApiClient client, List<String> requestIds) {
        for (String id : requestIds) {
            geofences.remove(id);
        }
        if (geofences.isEmpty()) {
            pendingIntent = null;
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** The fences being watched; a test sends an exit for one of them to getPendingIntent(). */
    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(geofences.values());
    }

    /** Null when no fence is kept. */
    public synchronized PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
