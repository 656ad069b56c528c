/*
 * Subscribes to activity recognition from Google Play services while it is enabled. enable builds
 * and connects a GoogleApiClient. Once onConnected fires, updates are requested at 60 second
 * intervals and delivered to UserActivityService through a PendingIntent. disable removes the
 * updates and disconnects. A failed connection tears the client down and schedules one reconnect
 * attempt 60 seconds later, which goes ahead only if updates are still wanted.
 */
package com.gallevo.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.gallevo.sdk.services.UserActivityService;
import com.gallevo.sdk.utilities.GooglePlayHelper;
import com.gallevo.sdk.utilities.Logger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class UserActivityManager
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  private GoogleApiClient apiClient;
  private PendingIntent pendingIntent;
  /**
   * Records what the caller asked for, separate from the connection state; reconnectIfEnabled
   * reads it after a failure.
   */
  private boolean wantsUpdates = false;
  private Context context;
  private ScheduledExecutorService executorService;

  public UserActivityManager(Context context, ScheduledExecutorService executorService) {
    this.context = context;
    this.executorService = executorService;
  }

  public synchronized void enable() {
    wantsUpdates = true;
    connectClient();
  }

  private void connectClient() {
    // Does nothing while a client exists, so a repeated enable does not build a second connection.
    if (apiClient == null) {
      apiClient =
          new GoogleApiClient.Builder(context)
              .addApi(ActivityRecognition.API)
              .addConnectionCallbacks(this)
              .addOnConnectionFailedListener(this)
              .build();
      apiClient.connect();
      Logger.log("Connecting for Activity Updates");
    }
  }

  public synchronized void disable() {
    wantsUpdates = false;
    disconnectClient();
  }

  private void disconnectClient() {
    if (apiClient != null) {
      // Updates are removed only on a connected client; either way the client is then disconnected
      // and dropped.
      if (apiClient.isConnected()) {
        GooglePlayHelper.logOnFailure(ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                apiClient, pendingIntent),
            "UserActivityManager.removeActivityUpdates");
        pendingIntent = null;
      }
      apiClient.disconnect();
      apiClient = null;
      Logger.log("Stopping Activity Updates");
    }
  }

  @Override
  public synchronized void onConnected(Bundle bundle) {
    if (apiClient != null && apiClient.isConnected()) {
      Logger.log("%s : connected for activity updates", getClass().getName());
      Intent intent = new Intent(context, UserActivityService.class);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
      // replaces its extras.
      pendingIntent =
          PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      // 60000 ms asks for activity results about once a minute.
      GooglePlayHelper.logOnFailure(ActivityRecognition.ActivityRecognitionApi
              .requestActivityUpdates(
                      apiClient,
                      60000L,
                      pendingIntent), "UserActivityManager.requestActivityUpdates");
    }
  }

  @Override
  public synchronized void onConnectionSuspended(int i) {
    Logger.log("%s: Connection suspended in user activity manager.", getClass().getName());
    new RuntimeException("ActivityRecognition client Suspended");
  }

  @Override
  public synchronized void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    Logger.log(getClass().getName() + ":Connection to UserActivity services failed: " +
        connectionResult.toString());
    new RuntimeException(
            "Activity Detector Connection Failed - " +
            connectionResult.toString());
    // Clearing the client lets a later connectClient build a fresh one.
    disconnectClient();

    // we schedule to reconnect
    executorService.schedule(new Runnable() {
      @Override
      public void run() {
        reconnectIfEnabled();
      }
    }, 60L, TimeUnit.SECONDS);
  }

  /**
   * Reconnects if activity updates are still wanted.
   */
  final synchronized void reconnectIfEnabled() {
    // A disable issued during the 60 second wait cancels the reconnect.
    if (wantsUpdates) {
      connectClient();
    }
  }
}
