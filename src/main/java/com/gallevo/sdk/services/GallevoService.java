/*
 * A started, unbound service. onStartCommand moves it into or out of the foreground according to
 * the extras on the delivered intent, and mirrors that state in the isForegroundService
 * preference. onDestroy clears the flag.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.utilities.Logger;

/**
 * Started at setup and stopped at teardown. GallevoImpl.startForeground / stopForeground reach it
 * as extras on a startService intent; it records the foreground state in SdkPreferences.
 */
public class GallevoService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is null when the system restarts the sticky service with nothing pending, and
    // then neither branch runs. If both extras are present, entering the foreground wins.
    if (intent != null && intent.hasExtra("foreground_notification")) {
      Notification notification = intent.getParcelableExtra("foreground_notification");
      startForeground(intent.getIntExtra("foreground_notification_id", 0), notification);
      SdkPreferences.from(this).isForegroundService = true;
      Logger.info("GallevoService: running in foreground");
    } else if (intent != null
        && intent.getBooleanExtra("should_stop_foreground_service", false)) {
      stopForeground(intent.getBooleanExtra("should_remove_notification", false));
      SdkPreferences.from(this).isForegroundService = false;
      Logger.info("GallevoService: left foreground");
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Cleared here as well, so the preference does not still report foreground once the service is
    // destroyed.
    SdkPreferences.from(this).isForegroundService = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
