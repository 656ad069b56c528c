/*
 * Forwards every accelerometer and gravity event, without smoothing or a sampling timer, to a
 * RawDataListener. Each event is copied into a RawAccelerometer or RawGravity with a wall-clock
 * timestamp, wrapped in a Bundle and posted to a handler on the base class's thread. That handler
 * picks the callback by the Bundle key. stopUpdates clears the handler, and events arriving after
 * that are dropped.
 */
package com.gallevo.sdk.sensing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.data.RawGravity;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.utilities.ClockUtils;

/**
 * Listens to raw sensors data
 */

public final class RawSensorListener extends SensorListenerBase {

    /**
     * Queues every raw point in the store, sampled at 5 Hz.
     */
    public static RawSensorListener create(
            Context context, final DataPointStore dataPointStore) {
        return new RawSensorListener(context, new RawDataListener() {
            @Override
            public void onAccelerometer(RawAccelerometer accelerometer) {
                dataPointStore.queuePoint(accelerometer);
            }

            @Override
            public void onGravity(RawGravity gravity) {
                dataPointStore.queuePoint(gravity);
            }
        }, 5);
    }

    /**
     * Listens to raw data
     */
    public interface RawDataListener {
        void onAccelerometer(RawAccelerometer accelerometer);
        void onGravity(RawGravity gravity);
    }

    private RawDataListener listener;
    private Handler handler;
    /**
     * In hertz; 0 would make 1.0f / 0 infinite, which the int cast turns into Integer.MAX_VALUE
     * microseconds.
     */
    private int accelerometerFrequency;

    public RawSensorListener(
            Context context, RawDataListener listener, int accelerometerFrequency) {
        super(context);
        this.listener = listener;
        this.accelerometerFrequency = accelerometerFrequency;
    }

    @Override
    protected final synchronized void startUpdates() {
        int samplingPeriodUs = (int) ((1.0f / accelerometerFrequency) * MICROS_PER_SECOND);
        handler = createHandler(
            new Handler.Callback() {
                @Override
                public final boolean handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    // Each message carries at most one key, so the order of these checks only
                    // matters for empty bundles, which match neither and are ignored.
                    if (data.containsKey("kGravityKey")) {
                        RawGravity gravity = data.getParcelable("kGravityKey");
                        if (gravity != null) {
                            listener.onGravity(gravity);
                        }
                    }
                    else if (data.containsKey("kAccelerometerKey")) {
                        RawAccelerometer accelerometer = data.getParcelable("kAccelerometerKey");
                        if (accelerometer != null) {
                            listener.onAccelerometer(accelerometer);
                        }
                    }
                    return true;
                }
            }
        );
        // Both sensors use the same period, for example 200000 microseconds at 5 Hz.
        registerSensor(Sensor.TYPE_ACCELEROMETER, samplingPeriodUs);
        registerSensor(Sensor.TYPE_GRAVITY,  samplingPeriodUs);
    }

    @Override
    protected final synchronized void stopUpdates() {
        unregisterSensors();
        handler = null;
    }

    @Override
    public final synchronized void onSensorChanged(SensorEvent event) {
        // Shares the lock with stopUpdates, so handler cannot be cleared between this check and
        // its use.
        if (event == null || event.values == null || handler == null) return;
        float[] values = event.values;
        Message message = handler.obtainMessage();
        Bundle data = new Bundle();
        // Sensor timestamps are in nanoseconds, so dividing by 10^6 gives milliseconds, for
        // example 5,000,000,000 ns becomes 5000 ms, before the value is passed to toWallClock.
        long timestamp = ClockUtils.toWallClock(event.timestamp / (long)Math.pow(10, 6));
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                RawAccelerometer accelerometer = new RawAccelerometer();
                accelerometer.accelerationX = values[0];
                accelerometer.accelerationY = values[1];
                accelerometer.accelerationZ = values[2];
                accelerometer.timestamp = timestamp;
                data.putParcelable("kAccelerometerKey", accelerometer);
                break;
            case Sensor.TYPE_GRAVITY:
                RawGravity gravity = new RawGravity();
                gravity.gravityX = values[0];
                gravity.gravityY = values[1];
                gravity.gravityZ = values[2];
                gravity.timestamp = timestamp;
                data.putParcelable("kGravityKey", gravity);
                break;
        }
        // For any other sensor type, an empty bundle is still sent, and the handler ignores it.
        message.setData(data);
        message.sendToTarget();
    }
}
