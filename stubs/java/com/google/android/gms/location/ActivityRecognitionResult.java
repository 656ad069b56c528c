// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Travels in the intent sent to the PendingIntent given to requestActivityUpdates, under
 * EXTRA_ACTIVITY_RESULT (a test puts one there with Intent.putExtra).
 */
public final class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    /** time is wall-clock millis; elapsedRealtimeMillis is millis since boot. */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
                                     long elapsedRealtimeMillis) {
        // Nothing is checked here, whereas the real constructor throws for an empty list or
        // non-positive times.
        this.probableActivities = new ArrayList<>(probableActivities);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Read as a Serializable, whereas the real result travels as a Parcelable.
        Object result = intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT);
        return result instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) result : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    /** The activity with the highest confidence; the first of equals. */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity activity : probableActivities) {
            if (best == null || activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult[" + probableActivities + ", time=" + time
                + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }
}
