/*
 * Builds a snapshot of which motion, proximity and GPS hardware the device reports. detect asks
 * SensorManager for each default sensor and PackageManager for the GPS feature. Through putSensor
 * it stores, under each sensor name, a map holding an "available" flag plus any attributes.
 * isAvailable reads that flag back, and hashCode is derived from the whole map.
 */
package com.gallevo.sdk.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SensorAvailability {
    // Sensor name mapped to its availability and attributes
    public HashMap<String, Object> sensors = new HashMap<String, Object>();

    // Detects which sensors the device provides
    public static SensorAvailability detect(Context context) {
        SensorAvailability availability = new SensorAvailability();
        SensorManager sensorManager = (SensorManager)
                context.getSystemService(Context.SENSOR_SERVICE);

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            double maxRange = accelerometer.getMaximumRange();
            HashMap<String, String> attributes = new HashMap<String, String>();
            // US symbols keep the decimal separator a dot on every device locale, and the pattern
            // keeps at most four fractional digits, e.g. 19.61330032 becomes "19.6133" and 20.0
            // becomes "20".
            attributes.put("maxRange", new DecimalFormat("#.####",
                    new DecimalFormatSymbols(Locale.US)).format(maxRange));
            availability.putSensor("accelerometer", true, attributes);
        } else {
            availability.putSensor("accelerometer", false, null);
        }

        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        availability.putSensor("magnetometer", magnetometer != null, null);

        Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        availability.putSensor("gravity", gravity != null, null);

        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        availability.putSensor("gyroscope", gyroscope != null, null);

        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        availability.putSensor("proximity", proximity != null, null);

        // Check for gps separately as it does not have a corresponding sensor
        PackageManager pm = context.getPackageManager();
        availability.putSensor("gps", pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS), null);

        return availability;
    }

    /**
     * Each call replaces any earlier entry for the same name; attributes share one map with the
     * "available" flag.
     */
    private void putSensor(String sensorName, boolean available, Map<String, String> attributes) {
        Map<String, Object> sensor = new HashMap<String, Object>();
        sensor.put("available", available);
        if (attributes != null) {
            sensor.putAll(attributes);
        }
        sensors.put(sensorName, sensor);
    }

    public final boolean isAvailable(String sensorName) {
        // The name must be one that detect stored; for any other name the inner get is done on
        // null and throws.
        return (Boolean) ((Map<String, Object>) sensors.get(sensorName)).get("available");
    }

    /**
     * Hash depends only on the sensor map contents, so two snapshots of the same hardware hash
     * alike.
     */
    @Override
    public final int hashCode() {
        return this.sensors.hashCode();
    }
}
