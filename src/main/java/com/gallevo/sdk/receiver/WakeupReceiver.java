/*
 * Receives the wakeup alarm broadcast, logs it and asks the WakeupAlarmManager singleton to set
 * the following alarm, so each delivery schedules the next one.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.location.WakeupAlarmManager;
import com.gallevo.sdk.utilities.Logger;

/**
 * Target of the one-shot wakeup alarm; sets the next one (or cancels it when the SDK is not set
 * up).
 */
public class WakeupReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Logger.log("Wakeup alarm received");
    // The application context outlives this call, unlike the receiver's own context.
    Context appContext = context.getApplicationContext();
    WakeupAlarmManager.getInstance(appContext).setAlarm(appContext);
  }
}
