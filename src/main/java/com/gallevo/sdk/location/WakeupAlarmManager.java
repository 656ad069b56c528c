/*
 * Keeps a single wakeup alarm that broadcasts to WakeupReceiver. Its delay is 5 minutes while
 * TripManager has an active drive, 15 minutes otherwise, and the alarm is cancelled when
 * TripManager has no instance. A local listener on trip-point broadcasts re-arms the alarm on each
 * trip change, but only while one is set. alarmLock guards alarmSet together with the
 * cancel-and-set pair.
 */
package com.gallevo.sdk.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.receiver.WakeupReceiver;
import com.gallevo.sdk.utilities.Logger;

/**
 * Keeps a wakeup alarm set for the SDK. The alarm is broadcast every 15 minutes, or every
 * 5 minutes while a drive is active.
 */
public final class WakeupAlarmManager {


    /**
     * Created by the first getInstance call; the context given on later calls is ignored.
     */
    private static WakeupAlarmManager instance;
    private final Object alarmLock = new Object();
    /**
     * True from setAlarm until cancelAlarm; the listener re-arms only while it is true, so a
     * cancelled alarm stays cancelled.
     */
    boolean alarmSet;

    public static WakeupAlarmManager getInstance(Context context) {
        if (instance == null) {
            instance = new WakeupAlarmManager(context);
        }

        return instance;
    }

    private WakeupAlarmManager(Context context) {
        // Each trip start, end or resume restarts the countdown with the interval for the current
        // drive state.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!alarmSet) {
                        Logger.log("Trip status updated. No alarm set.");
                    } else {
                        Logger.log("Trip status updated. Setting new alarm");
                        setAlarm(context);
                    }
                }
            },
            new IntentFilter("kNotificationTripPoint")
        );
    }

    // Interval in milliseconds, or -1 when the SDK is not set up.
    private long getWakeupInterval() {
        // A caller already holding alarmLock gets the 15-minute default without consulting
        // TripManager.
        if (Thread.holdsLock(alarmLock)) {
            logMessage("WakeupAlarmManager.getWakeupInterval() called from synchronized block. Potential deadlock averted.");
            return 900000L;
        }

        TripManager tripManager = TripManager.getInstance();
        if (tripManager == null) {
            return -1L;
        }

        if (tripManager.activeDrive != null) {
            return 300000L;
        }

        return 900000L;
    }

    public final void setAlarm(Context context) {
        AlarmManager alarmManager = getAlarmManager(context);

        long wakeupInterval = getWakeupInterval();
        if (wakeupInterval == -1) {
            logMessage("Set WakeupAlarmManager called when SDK not setup.");
            cancelAlarm(context);
        } else {
            synchronized (alarmLock) {
                PendingIntent pendingIntent = createAlarmIntent(context);

                // Cancelling first and then setting the same PendingIntent leaves at most one
                // alarm pending. ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep,
                // and wakes the device; 300000 fires 5 minutes from now.
                alarmManager.cancel(pendingIntent);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wakeupInterval, pendingIntent);
                alarmSet = true;
                Logger.log("Setting alarm for " + wakeupInterval);
            }
        }
    }

    /**
     * Cancels any existing alarm
     */
    public final void cancelAlarm(Context context) {
        AlarmManager alarmManager = getAlarmManager(context);

        synchronized (alarmLock) {
            Logger.log("Stopping alarm");
            alarmManager.cancel(createAlarmIntent(context));
            alarmSet = false;
        }
    }

    private static void logMessage(String message) {
        Logger.log(message);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The request code and intent are the same every time, so cancel matches the PendingIntent
     * that an earlier setAlarm registered.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0,
            new Intent(context, WakeupReceiver.class), 0);
    }
}
