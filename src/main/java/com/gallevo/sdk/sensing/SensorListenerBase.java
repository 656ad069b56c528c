/*
 * Owns the SensorManager and a HandlerThread whose presence marks the listener as started. start
 * creates and starts the thread before calling the subclass's startUpdates, because createHandler
 * needs its looper. stop quits the thread, clears it and only then calls stopUpdates. Subclasses
 * register sensors through registerSensor and receive events through onSensorChanged.
 */
package com.gallevo.sdk.sensing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.gallevo.sdk.utilities.Logger;

/**
 * Basic functionality for Sensor based listeners
 */

public abstract class SensorListenerBase implements SensorEventListener {

    /**
     * One million, used to turn a rate in hertz into a period in microseconds.
     */
    public static final int MICROS_PER_SECOND = (int)Math.pow(10, 6);

    private SensorManager sensorManager;
    private HandlerThread handlerThread;

    public SensorListenerBase(Context context) {
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Calling it again while started does nothing.
     */
    public final void start() {
        if (!isStarted()) {
            handlerThread = new HandlerThread("MotionHandlerThread");
            handlerThread.start();
            startUpdates();
            Logger.log(getClass() + ":Started motion updates");
        }
    }

    public final void stop() {
        if (isStarted()) {
            // quitSafely exists only from API 18, and older devices fall back to quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            }
            else {
                handlerThread.quit();
            }
            // Cleared before stopUpdates, so isStarted already reports false while subclasses tear
            // down.
            handlerThread = null;
            stopUpdates();
        }
    }

    public final synchronized boolean isStarted() {
        return handlerThread != null;
    }

    /**
     * Needs handlerThread to be set, so it may only be called from startUpdates or while started.
     */
    protected final Handler createHandler(Handler.Callback callback) {
        return new Handler(handlerThread.getLooper(), callback);
    }

    protected final boolean hasSensor(int sensorType) {
        return sensorManager.getDefaultSensor(sensorType) != null;
    }

    /**
     * Removes this listener from every sensor it was registered for.
     */
    protected final synchronized void unregisterSensors() {
        sensorManager.unregisterListener(this);
    }

    protected final synchronized boolean registerSensor(int sensorType, int samplingPeriodUs) {
        return sensorManager.registerListener(
                this, sensorManager.getDefaultSensor(sensorType), samplingPeriodUs);
    }

    /**
     * Accuracy changes are ignored by all listeners shown here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    protected abstract void startUpdates();

    protected abstract void stopUpdates();
}
