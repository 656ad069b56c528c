/*
 * Builds a Robolectric device for manual drives and feeds it data the way the platform would. The
 * constructor grants fine location, turns on the GPS feature and provider, registers five sensors
 * and repoints ClockUtils' static anchors. It then starts an SdkHarness in AUTO_OFF, so only
 * manual drives run. A test calls startDrive, then fix, sense and tick, and ends with stopDrive or
 * driveEnd; close stops the parts and restores the anchors.
 */
package com.gallevo.sdk.detection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.TripPayload;
import com.gallevo.sdk.testing.SdkHarness;
import com.gallevo.sdk.thrift.TripStartDetectionModeAndroid;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.ClockUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * A device with GPS and motion sensors and the SDK's parts behind the licence check, driven as a
 * manual drive: fixes go through the platform GPS provider, sensor readings through SensorManager.
 */
final class DriveRig {
  /**
   * Meters per degree of latitude: 20 m is about 0.00018 degrees.
   */
  static final double METERS_PER_DEGREE = 111195.0;
  final Application app = RuntimeEnvironment.getApplication();
  final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  final SdkHarness harness;
  /**
   * Position of the last fix; each fix moves it along `heading`, where 0 is north and 90 is east.
   */
  double lat = 37.0;
  double lon = -122.0;
  double heading = 0;
  /**
   * The ClockUtils values replaced in the constructor, which close puts back.
   */
  private final long[] clockAnchor;

  DriveRig(String overSpeedingConfig) throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE,
        Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
      Sensor sensor = ShadowSensor.newInstance(type);
      shadowOf(sensor).setMaximumRange(78.4f);
      shadowOf(sensors).addSensor(sensor);
    }
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // ClockUtils anchors wall time to the elapsed clock once per class loader; a manual drive ends
    // at the real wall clock, so anchor the simulated clock ten minutes back (undone in close).
    clockAnchor = new long[] {anchor("wallClockBaseMillis", System.currentTimeMillis() - 600_000L),
        anchor("elapsedBaseMillis", SystemClock.elapsedRealtime())};
    TripPayload settings = SdkHarness.settings(TripStartDetectionModeAndroid.Default);
    if (overSpeedingConfig != null) {
      // The OverSpeeding config is only replaced when one is given.
      settings.eventConfig.eventConfigs.put(ZDREventType.OverSpeeding, overSpeedingConfig);
    }
    harness = new SdkHarness(settings, GallevoDriveDetectionMode.AUTO_OFF);
    harness.start();
    idle();
  }

  /**
   * Sets a static field of ClockUtils through reflection and returns its old value for restoring.
   */
  private static long anchor(String name, long value) throws Exception {
    Field field = ClockUtils.class.getDeclaredField(name);
    field.setAccessible(true);
    long old = field.getLong(null);
    field.setLong(null, value);
    return old;
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the sensor listeners' handler threads and then the main looper finish their work. */
  void idleAll() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // Dead threads are skipped; the main looper comes last so work posted from the handler
      // threads also runs.
      if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
        shadowOf(looper).idle();
      }
    }
    idle();
  }

  /** One second later, a fix `speed` m/s ahead of the last one along `heading` (degrees). */
  void fix(double speed) {
    // Moving `speed` meters after one second makes reported and actual speed agree.
    tick(1000);
    fix(speed, speed);
  }

  /** Advances the simulated clock, running what falls due on the main looper. */
  void tick(long millis) {
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
  }

  /** A fix now, `meters` ahead of the last one. */
  void fix(double speed, double meters) {
    lat += meters * Math.cos(Math.toRadians(heading)) / METERS_PER_DEGREE;
    // Divided by cos(lat) because degrees of longitude shrink away from the equator: at 37
    // degrees, 20 m east is about 0.000225 degrees; lat is already updated here.
    lon += meters * Math.sin(Math.toRadians(heading)) / METERS_PER_DEGREE
        / Math.cos(Math.toRadians(lat));
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setSpeed((float) speed);
    location.setAccuracy(5f);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(location);
    idle();
  }

  void sense(int type, float... values) {
    Sensor sensor = sensors.getDefaultSensor(type);
    // Timestamped in elapsed-realtime nanoseconds, like the fixes' elapsed time.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos())
        .build(), sensor);
  }

  void startDrive() {
    harness.tripManager.startManualDrive("trip-1");
    idle();
  }

  /** Ends the manual drive and returns the DriveInfo sent to the app's service. */
  DriveInfo stopDrive() throws Exception {
    // Delivers pending sensor readings before the drive is stopped.
    idleAll();
    harness.tripManager.stopManualDrive();
    idle();
    // Waits for an empty task on harness.executor, so work submitted before it has had its turn.
    harness.executor.submit(() -> {}).get();
    return driveEnd();
  }

  DriveInfo driveEnd() {
    return (DriveInfo) nextAppIntent("com.gallevo.sdk.drive_end").getSerializableExtra("data");
  }

  Intent nextAppIntent(String action) {
    // Started services that do not match are consumed and lost; returns null when none match.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (action.equals(intent.getAction())) {
        return intent;
      }
    }
    return null;
  }

  /** Tears down as the SDK would, leaving no receiver or sensor thread to later tests. */
  void close() throws Exception {
    // Parts stop and the looper drains before the harness and store close, so later tests inherit
    // no receivers or sensor threads.
    harness.stopParts();
    idle();
    harness.close();
    harness.store.shutdown();
    anchor("wallClockBaseMillis", clockAnchor[0]);
    anchor("elapsedBaseMillis", clockAnchor[1]);
  }
}
