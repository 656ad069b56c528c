/*
 * Fuses phone motion sensors into periodic Motion samples. onSensorChanged writes each reading
 * into a shared builder. It derives world-frame acceleration and pitch, roll and yaw from a
 * rotation matrix built from gravity and the magnetic field. A single-thread scheduler snapshots
 * that builder once per sampling period and posts the result to a handler on the base class's
 * thread, which passes it to the listener. The builder is guarded by the instance lock, which
 * onSensorChanged, snapshot, startUpdates and stopUpdates share; stopUpdates clears the handler so
 * later samples are dropped.
 */
package com.gallevo.sdk.sensing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.utilities.ClockUtils;
import com.gallevo.sdk.utilities.Logger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Listens to motion sensors.
 */

public final class MotionSensorListener extends SensorListenerBase {

    /**
     * Receives each sampled Motion on the handler thread, one call per message that reached the
     * handler.
     */
    public interface MotionListener {
        void onMotion(Motion motion);
    }

    /**
     * Holds the latest value from every sensor between samples; it is written in onSensorChanged
     * and read in snapshot, both under the instance lock.
     */
    private Motion.MotionBuilder motionBuilder;
    /**
     * Gravity and field vectors are the two inputs of the rotation matrix; until both are set,
     * updateRotation keeps the previous matrix.
     */
    private float[] gravity;
    private float[] magneticField;
    /**
     * Row-major 3x3 phone-to-world rotation; null until the first successful getRotationMatrix
     * call.
     */
    private float[] rotationMatrix;

    private MotionListener listener;
    private Handler handler;
    /**
     * In hertz; 5 gives a period of 1 / 5 * 1,000,000 = 200000 microseconds.
     */
    private int accelerometerFrequency;
    private ScheduledExecutorService executorService;
    /**
     * Kept so stopUpdates can cancel the periodic sampler.
     */
    private ScheduledFuture<?> samplingFuture;
    /**
     * Low-pass filter that extracts gravity from raw accelerometer readings when no linear
     * acceleration sensor exists.
     */
    private SmoothingFilter gravityFilter;

    /**
     * Wires the listener so that each Motion is queued in the store and broadcast under the
     * new-motion notification name.
     */
    public static MotionSensorListener create(
            Context context,
            final DataPointStore dataPointStore) {
        return new MotionSensorListener(context, new MotionListener() {
            @Override
            public void onMotion(Motion motion) {
                dataPointStore.queuePoint(motion);
                dataPointStore.broadcastPoint(motion, "kNotificationNewMotionPoint");

            }
        });
    }

    /**
     * Starts with no orientation data, a 5 Hz rate and a one-thread scheduler for the sampler.
     */
    private MotionSensorListener(Context context, MotionListener listener) {
        super(context);
        this.motionBuilder = new Motion.MotionBuilder();
        this.gravity = null;
        this.magneticField = null;
        this.rotationMatrix = null;
        this.listener = listener;
        this.accelerometerFrequency = 5;
        this.executorService = new ScheduledThreadPoolExecutor(1);
        this.gravityFilter = new SmoothingFilter();
    }

    /**
     * Registers the sensors at the period derived from accelerometerFrequency, then schedules
     * MotionSampler at that period.
     */
    @Override
    protected final synchronized void startUpdates() {
        // Sampling period in microseconds
        int samplingPeriodUs = (int) ((1.0f / accelerometerFrequency) * MICROS_PER_SECOND);
        if (!hasSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
            // If a phone does not have a compass sensor, use constant values
            // that reflect correct orientation of a phone in a vehicle when the
            // pitch and the roll are zero.
            magneticField = new float[] {11, 54, -21};
        }
        // Messages posted by the sampler thread are delivered here on the base class's handler
        // thread; a message without a Motion is consumed and ignored.
        handler = createHandler(
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    Motion motionPoint = bundle.getParcelable("MotionPoint");
                    if (motionPoint != null) {
                        listener.onMotion(motionPoint);
                    }
                    return true;
                }
            }
        );

        registerSensor(Sensor.TYPE_PROXIMITY, samplingPeriodUs);

        registerSensor(Sensor.TYPE_LINEAR_ACCELERATION,  samplingPeriodUs);

        // Without a linear acceleration sensor, raw accelerometer events go through gravityFilter
        // and have gravity subtracted in onSensorChanged.
        if (!hasSensor(Sensor.TYPE_LINEAR_ACCELERATION)) {
            registerSensor(Sensor.TYPE_ACCELEROMETER, samplingPeriodUs);
        }
        else {
            registerSensor(Sensor.TYPE_LINEAR_ACCELERATION,  samplingPeriodUs);
        }

        registerSensor(Sensor.TYPE_GYROSCOPE, samplingPeriodUs);
        // Half the period, for example 100000 microseconds at 5 Hz, requests orientation inputs
        // twice as often as acceleration.
        registerSensor(Sensor.TYPE_MAGNETIC_FIELD, samplingPeriodUs / 2);
        registerSensor(Sensor.TYPE_GRAVITY, samplingPeriodUs / 2);
        registerSensor(Sensor.TYPE_ROTATION_VECTOR, samplingPeriodUs / 2);

        // The first sample runs one period after start, and each later one starts one period after
        // the previous one ends.
        this.samplingFuture = executorService.scheduleWithFixedDelay(new MotionSampler(),
                samplingPeriodUs, samplingPeriodUs, TimeUnit.MICROSECONDS);
        Logger.log("Started motion updates");
    }

    @Override
    protected final synchronized void stopUpdates() {
        unregisterSensors();
        // Orientation inputs are cleared so a restart waits for fresh readings; rotationMatrix is
        // kept, so pitch, roll and yaw keep their old values until then.
        gravity = magneticField = null;

        // The future is cancelled without interrupting; get then returns at once, so a sample
        // still running may find handler cleared below, and then sends nothing. A future still
        // not done is interrupted. The exceptions are ignored.
        samplingFuture.cancel(false);
        try {
            samplingFuture.get(5, TimeUnit.SECONDS);
        } catch (CancellationException ignored) {}
        catch (ExecutionException ignored) {}
        catch (InterruptedException ignored) {}
        catch (TimeoutException ignored) {}

        if (!samplingFuture.isDone()) {
            samplingFuture.cancel(true);
        }

        handler = null;
        Logger.log("Stopped motion updates");
    }

    @Override
    public final synchronized void onSensorChanged(SensorEvent event) {
        if (event == null || event.values == null) return;
        float [] values = event.values;
        // Events from sensor types not listed below are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                if (gravityFilter == null) {
                    return;
                }
                /*
                 * An accelerometer is a resultant of acceleration and gravity.
                 * Acceleration + Gravity = Accelerometer values.
                 * We would like to use Gravity vector and accelerometer values to calculate
                 * acceleration.
                 * However, gravity extracted from an accelerometer has high amount of jitter.
                 * To filter out the jitter, we use a smoothing filter that smooths out the
                 * jitter. We do this by passing the accelerometer values through a low-pass
                 * filter.
                 */
                float[] gravity = gravityFilter.filter(values);
                // The filter returns null until it holds one sample per weight (29), so at 5 Hz no
                // acceleration is derived for roughly the first six seconds.
                if (gravity != null) {
                    this.gravity = gravity;
                    // A new gravity, recalculate rotation
                    updateRotation();
                    // Subtracting the filtered gravity, which is scaled to 9.80665, from the raw
                    // reading leaves the device's own acceleration in phone coordinates.
                    transformAcceleration(new float[] {
                            values[0] - gravity[0],
                            values[1] - gravity[1],
                            values[2] - gravity[2]
                    });
                }
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                transformAcceleration(values);
                break;
            case Sensor.TYPE_GYROSCOPE:
                motionBuilder.gyroscopeX = values[0];
                motionBuilder.gyroscopeY = values[1];
                motionBuilder.gyroscopeZ = values[2];
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticField = values.clone();
                updateRotation();
                break;
            case Sensor.TYPE_GRAVITY:
                this.gravity = values.clone();
                updateRotation();
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                float[] quaternions = new float[4];
                // Some devices report w as a fourth value; otherwise it is derived, for example x
                // = 0.6, y = z = 0 gives 1 - 0.36 = 0.64 and w = 0.8, and a non-positive remainder
                // gives w = 0.
                if (values.length >= 4) {
                    quaternions[0] = values[3];
                }
                else {
                    // Derive w from the unit length of the quaternion
                    quaternions[0] = 1 - values[0] * values[0] - values[1]
                            * values[1] - values[2] * values[2];
                    quaternions[0] = (quaternions[0] > 0) ? (float) Math.sqrt(quaternions[0]) : 0;
                }
                quaternions[1] = values[0];
                quaternions[2] = values[1];
                quaternions[3] = values[2];
                motionBuilder.quaternionX = quaternions[1];
                motionBuilder.quaternionY = quaternions[2];
                motionBuilder.quaternionZ = quaternions[3];
                motionBuilder.quaternionW = quaternions[0];
                break;
            // A reading of 2.0 or less, for example 0, sets proximity to true, and larger
            // distances set it to false.
            case Sensor.TYPE_PROXIMITY:
                // A small distance reading means an object is near the sensor
                motionBuilder.proximity = !(values[0] > 2.0);
                break;
        }
    }

     /*
     * Transforms an acceleration vector in phone coordinates to world coordinates using the
     * rotation matrix.
     */
    private void transformAcceleration(float[] acceleration) {
        // With no rotation matrix yet, the builder keeps its previous acceleration values.
        if (acceleration == null) return;
        float[] world = null;
        if (rotationMatrix != null) {
            world = new float[3];
            // Each world component is one matrix row times the phone vector; with the identity
            // matrix the world vector equals the input.
            world[0] = rotationMatrix[0] * acceleration[0] + rotationMatrix[1] * acceleration[1]
                    + rotationMatrix[2] * acceleration[2];
            world[1] = rotationMatrix[3] * acceleration[0] + rotationMatrix[4] * acceleration[1]
                    + rotationMatrix[5] * acceleration[2];
            world[2] = rotationMatrix[6] * acceleration[0] + rotationMatrix[7] * acceleration[1]
                    + rotationMatrix[8] * acceleration[2];
        }
        if (world != null) {
            motionBuilder.accelerationX = world[0];
            motionBuilder.accelerationY = world[1];
            motionBuilder.accelerationZ = world[2];
        }
    }

    /**
     * Called whenever gravity or the magnetic field changes; it also refreshes the angles from the
     * last good matrix when new inputs cannot produce one.
     */
    private void updateRotation() {
        if (gravity != null && magneticField != null) {
            float[] rotation = new float[9];
            // getRotationMatrix returns false when the inputs cannot give a matrix, and then the
            // previous matrix is kept.
            if (SensorManager.getRotationMatrix(rotation, null, gravity, magneticField)) {
                rotationMatrix = rotation;
            }
        }
        if (rotationMatrix != null) {
            // Angles are in radians; the identity matrix gives asin(0) = 0, atan2(0, 1) = 0 and
            // atan2(0, 1) = 0.
            motionBuilder.pitch = Math.asin(-rotationMatrix[5]);
            motionBuilder.roll = Math.atan2(rotationMatrix[2], rotationMatrix[8]);
            motionBuilder.yaw = Math.atan2(rotationMatrix[3], rotationMatrix[4]);
        }
    }

    /**
     * Shares the lock with onSensorChanged, so a Motion is never built while a sensor event is
     * half applied.
     */
    private synchronized Motion snapshot() {
        return motionBuilder.buildMotion();
    }

    /**
     * Runs on the scheduler thread; the timestamp marks when the sample was taken, not when any
     * sensor event arrived.
     */
    private final class MotionSampler implements Runnable {
        @Override
        public final void run() {
            Motion motion = snapshot();
            motion.timestamp = ClockUtils.getTimestamp();
            // Read after snapshot() took the lock; null once updates have stopped.
            Handler target = handler;
            if (target == null) {
                return;
            }
            Message message = target.obtainMessage();
            Bundle data = new Bundle();
            data.putParcelable("MotionPoint", motion);
            message.setData(data);
            message.sendToTarget();
        }
    }
}
