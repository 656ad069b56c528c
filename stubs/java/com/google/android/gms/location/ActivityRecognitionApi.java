// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Recognising activity is the phone's sensing: the stand-in only keeps the PendingIntent that
 * results are sent to (each an intent carrying an ActivityRecognitionResult).
 */
public final class ActivityRecognitionApi {
    private PendingIntent pendingIntent;
    private long intervalMillis;

    ActivityRecognitionApi() {
    }

    /**
     * The client is ignored, whereas the real call throws when the client is not connected.
     */
    public synchronized PendingResult<Status> requestActivityUpdates(
            GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        pendingIntent = callbackIntent;
        intervalMillis = detectionIntervalMillis;
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeActivityUpdates(
            GoogleApiClient client, PendingIntent callbackIntent) {
        // Clears whatever intent was passed, unlike the real call.
        pendingIntent = null;
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** Null when no updates are requested. */
    public synchronized PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public synchronized long getIntervalMillis() {
        return intervalMillis;
    }
}
