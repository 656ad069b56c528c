/*
 * Receives activity-recognition and geofencing intents on an IntentService worker thread and
 * forwards their results to the current TripManager. When there is no TripManager, the intent is
 * dropped. Activity results are checked first, and any other intent is parsed as a geofencing
 * event.
 */
package com.gallevo.sdk.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.gallevo.sdk.location.TripManager;
import com.gallevo.sdk.utilities.Logger;

import java.util.List;

/**
 * Target of the PendingIntent given to activity recognition (UserActivityManager) and to
 * geofencing (GeofenceManager). Results are handed to the current TripManager, if any.
 */
public class UserActivityService extends IntentService {

  public UserActivityService() {
    // IntentService uses this name for its worker thread.
    super("UserActivityService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    TripManager tripManager = TripManager.getInstance();
    if (tripManager == null) {
      Logger.log("UserActivityService: SDK not setup, intent ignored.");
      return;
    }

    if (ActivityRecognitionResult.hasResult(intent)) {
      tripManager.onActivityRecognized(ActivityRecognitionResult.extractResult(intent));
      return;
    }

    GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    if (event == null || event.hasError()) {
      // The value -1 in the log marks an intent that did not parse as a geofencing event at all.
      Logger.log("UserActivityService: geofence error %d",
          event == null ? -1 : event.getErrorCode());
      return;
    }
    List<Geofence> geofences = event.getTriggeringGeofences();
    // Only exit transitions with at least one triggering geofence reach TripManager; enter and
    // dwell transitions are ignored.
    if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT
        && geofences != null && !geofences.isEmpty()) {
      tripManager.onGeofenceBreached(geofences);
    }
  }
}
