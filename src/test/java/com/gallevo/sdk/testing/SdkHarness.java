/*
 * Assembles the SDK's store, SQS uploader, upload scheduler, trip manager and trip event receiver
 * the way setup joins them, all on one single-threaded executor. It then writes them into
 * GallevoImpl's private fields by reflection. Stored preferences carry cached settings but no key,
 * so GallevoImpl stays not set up. A test builds the harness, may call start() and stopParts(),
 * and calls close() at the end. close stops the executor, detaches parts from the instance, shuts
 * GallevoImpl down and resets SdkPreferences. forgetSingletons runs first in each constructor so
 * that no singleton keeps an earlier test's Application.
 */
package com.gallevo.sdk.testing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.data.TripPayload;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.location.TripEventReceiver;
import com.gallevo.sdk.location.TripManager;
import com.gallevo.sdk.location.WakeupAlarmManager;
import com.gallevo.sdk.services.GallevoService;
import com.gallevo.sdk.thrift.ThriftDataBundle;
import com.gallevo.sdk.thrift.ThriftEventBase;
import com.gallevo.sdk.thrift.ThriftTrip;
import com.gallevo.sdk.thrift.ThriftUploadConfig;
import com.gallevo.sdk.thrift.TripStartDetectionModeAndroid;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.upload.SqsUploader;
import com.gallevo.sdk.upload.UploadScheduler;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.ClockUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The parts GallevoImpl.setup creates once the SDK key is accepted, joined as setup joins them,
 * for tests that begin behind the licence check: SDK settings are stored, but there is no key, so
 * GallevoImpl stays not set up and its public calls still refuse.
 */
public final class SdkHarness {
  public static final String USER_ID = "abcdefghijkl";
  public static final String APP_SERVICE = "com.example.app.AppService";

  public final Application app = RuntimeEnvironment.getApplication();
  /**
   * A single thread runs every part's tasks in submission order, so a test can submit a no-op and
   * wait on its future to know that the work queued before it has finished.
   */
  public final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
  public final DataPointStore store;
  public final SqsUploader sqsUploader;
  public final UploadScheduler uploader;
  public final TripManager tripManager;
  public final TripEventReceiver receiver;

  /** SDK settings: the trip-start mode, every event type enabled, uploads each hour. */
  public static TripPayload settings(TripStartDetectionModeAndroid startMode) {
    TripPayload settings = new TripPayload();
    settings.tripStartConfig = new ThriftTrip();
    settings.tripStartConfig.setTripStartDetectionMode(startMode);
    settings.eventConfig = new ThriftEventBase();
    for (ZDREventType type : ZDREventType.values()) {
      // Every event type gets the empty JSON object as its config, which enables it.
      settings.eventConfig.eventConfigs.put(type, "{}");
    }
    settings.dataBundle = new ThriftDataBundle();
    settings.dataBundle.setUploadIntervalMinutes(60);
    settings.dataBundle.setIntervalMinutes(60);
    settings.dataBundle.setUploadTypes(new ArrayList<>(Arrays.asList(ZDRDataType.values())));
    settings.dataBundle.setDataTypes(new ArrayList<>(Arrays.asList(ZDRDataType.Trip,
        ZDRDataType.GPS, ZDRDataType.Event)));
    settings.uploadConfig = new ThriftUploadConfig();
    // Uploads then never start when a trip ends, so tests trigger them themselves unless they turn
    // this back on.
    settings.uploadConfig.setUploadOnTripEnd(false);
    return settings;
  }

  public SdkHarness(GallevoDriveDetectionMode mode) throws Exception {
    this(settings(TripStartDetectionModeAndroid.Default), mode);
  }

  public SdkHarness(TripPayload settings, GallevoDriveDetectionMode mode) throws Exception {
    // A new app process: no singleton of an earlier test's app, and this app's broadcast manager.
    forgetSingletons();
    LocalBroadcastManager.getInstance(app);
    SdkPreferences prefs = SdkPreferences.from(app);
    // Stored as a cached status-200 authentication response, so the settings are in place without
    // any request to the licence server.
    AuthResult stored = new AuthResult(settings, 200);
    stored.cached = true;
    prefs.onAuthenticationResponse(stored);
    prefs.userId = USER_ID;
    prefs.setAppIntentService(APP_SERVICE);

    store = new DataPointStore(app, executor, USER_ID);
    sqsUploader = new SqsUploader("app-1", USER_ID, "driver-1", "gallevo-test",
        new BasicAWSCredentials("test", "test"));
    uploader = new UploadScheduler(app, sqsUploader, executor, USER_ID, store);
    tripManager = new TripManager(app, mode, store, uploader, executor);
    receiver = new TripEventReceiver(app, APP_SERVICE);
    // The receiver is registered directly below rather than through its own code, so its
    // remembered Wifi state and location mode are seeded from the current system values here.
    receiver.lastWifiState =
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getWifiState();
    receiver.lastLocationMode = receiver.getLocationMode();
    LocalBroadcastManager.getInstance(app)
        .registerReceiver(receiver, TripEventReceiver.createTripFilter());
    app.registerReceiver(receiver, TripEventReceiver.createConnectivityFilter());
    // Set by hand because both registrations were made above; the flag records them for whatever
    // code checks it later.
    receiver.isRegistered = true;
    app.startService(new Intent(app, GallevoService.class));

    // Field names must match GallevoImpl's declared fields exactly; set throws
    // NoSuchFieldException if one is renamed, which fails the test at construction.
    GallevoImpl impl = GallevoImpl.getOrCreate(app);
    set(impl, "prefs", prefs);
    set(impl, "executorService", executor);
    set(impl, "driverStore", store);
    set(impl, "tripUploader", uploader);
    set(impl, "driveDetector", tripManager);
    set(impl, "locationReceiver", receiver);
  }

  /** What setup does once it has answered success: location state broadcasts, trip recovery. */
  public void start() {
    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(app);
    bm.sendBroadcast(new Intent("kLocationSettingsChanged"));
    bm.sendBroadcast(new Intent("kLocationPermissionChanged")
        .putExtra("kLocationPermissionState", true));
    tripManager.recoverTrip();
  }

  /** Stops what the parts scheduled and forgets the instance, as teardown would. */
  public void close() throws Exception {
    // shutdownNow interrupts the running task and drops queued ones, and the wait of up to ten
    // seconds lets that task end before the instance is shut down.
    executor.shutdownNow();
    executor.awaitTermination(10, TimeUnit.SECONDS);
    GallevoImpl impl = GallevoImpl.getInstance();
    if (impl != null) {
      // The store, trip manager and receiver are cleared first, so shutdown(null) runs with those
      // parts null; prefs, executorService and tripUploader stay set.
      for (String name : new String[] {"driverStore", "driveDetector", "locationReceiver"}) {
        set(impl, name, null);
      }
    }
    GallevoImpl.shutdown(null);
    SdkPreferences.reset();
  }

  /**
   * Robolectric's SystemClock stands still while the wall clock runs, so ClockUtils's time (which
   * stamps the upload's client snapshots) lags behind new Date(). Moves SystemClock on until
   * ClockUtils reads the wall clock's time, as on a phone.
   */
  public static void syncClock() {
    // Math.max keeps the shadow clock from moving backwards: if ClockUtils reads 1,000,000 while
    // the wall clock reads 1,000,500, SystemClock moves 500 ms, and if ClockUtils is already ahead
    // it does not move.
    ShadowSystemClock.advanceBy(
        Duration.ofMillis(Math.max(0, new Date().getTime() - ClockUtils.getTimestamp())));
  }

  /**
   * What teardown does to the parts, for use after start() and before close(): the trip manager
   * stops (its receiver leaves LocalBroadcastManager, whose instance outlives a test) and the
   * receiver is unregistered, so no later test's broadcasts reach them. GallevoImpl is then shut
   * down off the main thread, where shutdown finishes at once: on the main thread it finishes in
   * an AsyncTask whose onPostExecute can land in a later test and clear that test's instance.
   */
  public void stopParts() throws InterruptedException {
    tripManager.stop();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    app.unregisterReceiver(receiver);
    // join waits for shutdown to return before the test goes on, so no part of the shutdown
    // overlaps later steps.
    Thread shutdown = new Thread(() -> GallevoImpl.shutdown(null));
    shutdown.start();
    shutdown.join();
  }

  /**
   * Forgets the process-wide singletons that keep an earlier test's Application (the local
   * broadcast manager, the wakeup alarm manager, a GallevoImpl whose teardown is still under
   * way), as a new app process starts without them.
   */
  private static void forgetSingletons() throws Exception {
    // Each is a static field, set to null through reflection; a renamed field in any of the three
    // classes makes getDeclaredField throw here.
    for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
        WakeupAlarmManager.class.getDeclaredField("instance"),
        GallevoImpl.class.getDeclaredField("instance")}) {
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  private static void set(Object target, String name, Object value) throws Exception {
    // getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
    // is not found.
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
