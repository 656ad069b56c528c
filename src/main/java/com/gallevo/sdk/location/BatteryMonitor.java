/*
 * Samples the battery level periodically on a shared scheduled executor and queues each valid
 * reading into the DataPointStore as a Battery point with the current timestamp. startUpdates
 * schedules the repeating task and keeps its future; stopUpdates cancels that future, so
 * startUpdates must run before stopUpdates.
 */
package com.gallevo.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.utilities.BatteryUtils;
import com.gallevo.sdk.utilities.ClockUtils;
import com.gallevo.sdk.utilities.Logger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BatteryMonitor {
    private ScheduledExecutorService executorService;
    Context context;
    DataPointStore store;

    private ScheduledFuture<?> batteryTask;

    public BatteryMonitor(
            Context context,
            DataPointStore store,
            ScheduledExecutorService executorService) {
        this.context = context;
        this.store = store;
        this.executorService = executorService;
    }

    /**
     * Samples battery level every intervalSeconds. The first sample is taken immediately, with
     * initial delay 0.
     */
    public final void startUpdates(int intervalSeconds) {
        // With a fixed delay, each interval counts from the end of the previous sample, so a slow
        // sample pushes later ones back.
        batteryTask = executorService.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public final void run() {
                        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED
                        // broadcast returns the last battery intent without subscribing to future
                        // ones.
                        Intent intent = context.registerReceiver(null,
                                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                            // batteryPercent returning -1 marks an intent without usable level
                            // data; that sample is skipped and the next run tries again.
                            if (-1 == BatteryUtils.batteryPercent(intent)) {
                                Logger.debug("No valid data in battery changed intent");
                                return;
                            }
                            Battery battery = new Battery();
                            battery.timestamp = ClockUtils.getTimestamp();
                            battery.batteryLevel = BatteryUtils.batteryPercent(intent);
                            store.queuePoint(battery);
                            Logger.debug("Saving Battery Point: " + battery.batteryLevel +
                                    " @ " + battery.timestamp);
                        }
                    }
                }, 0, intervalSeconds, TimeUnit.SECONDS
        );
        Logger.debug("Started battery updates");
    }

    public final void stopUpdates() {
        // cancel(false) lets a sample that is already running finish, and the field is cleared
        // afterwards.
        if (!batteryTask.isDone()) {
            batteryTask.cancel(false);
            batteryTask = null;
            Logger.debug("Stopped battery updates");
        }
    }
}
