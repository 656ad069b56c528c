/*
 * Runs the upload path end to end against ElasticMQ on this machine and reads the sent points back
 * with LocalServers. setUp starts or reuses the queue, purged, and posts a sticky battery
 * broadcast. Each test then builds SdkHarness in AUTO_OFF, stores fixes, trips and events through
 * its DataPointStore, and triggers an upload. It does so by a trip end, a scheduler cycle or an
 * accident task. The tests cover what arrives on the queue, the GPS watermark that keeps a second
 * upload from resending points, the cellular rule that waits for a trip, and the accident summary.
 */
package com.gallevo.sdk.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.SdkLog;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripPayload;
import com.gallevo.sdk.testing.LocalServers;
import com.gallevo.sdk.testing.SdkHarness;
import com.gallevo.sdk.thrift.DataPointMessage;
import com.gallevo.sdk.thrift.TripStartDetectionModeAndroid;
import com.gallevo.sdk.thrift.ZDRClientType;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.SdkLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Uploads through SdkHarness's SqsUploader to ElasticMQ on this machine, read back off its queue. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Ten minutes before now, so the fixes stored a minute apart from it are already in the past
   * when uploads run.
   */
  private final long start = System.currentTimeMillis() - 600_000;
  private AmazonSQSClient sqs;
  private SdkHarness harness;

  @Before
  public void setUp() throws Exception {
    sqs = LocalServers.sqs();
    // The phone's battery state, which the SDK's battery monitor samples.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra("level", 57).putExtra("scale", 100));
  }

  @After
  public void tearDown() throws Exception {
    harness.close();
  }

  /** The SDK's parts as setup joins them, with the clock and first client snapshot an upload needs. */
  private void startSdk(TripPayload settings) throws Exception {
    harness = new SdkHarness(settings, GallevoDriveDetectionMode.AUTO_OFF);
    // Called once before any upload so that a client snapshot exists, and the clock is then moved
    // on so that snapshot timestamps match the wall clock.
    harness.store.getClientSnapshot();
    SdkHarness.syncClock();
  }

  /** A GPS fix each minute from start, as the location feed stores them. */
  private void storeFixes(int fixes) {
    for (int i = 0; i < fixes; i++) {
      GPS.Builder fix = new GPS.Builder();
      // Fix i is stamped i minutes after start at latitude 37 + i/1000, so four fixes give 37.0 up
      // to 37.003 and a last timestamp of start + 180,000.
      fix.timestamp = start + i * 60_000L;
      fix.latitude = 37.0 + i / 1000.0;
      fix.longitude = -122.0;
      harness.store.storeGps(fix.build(), false);
    }
  }

  /** A finished trip with its fixes, flushed as a trip end flushes. */
  private Trip recordTrip(int fixes) {
    storeFixes(fixes);
    Trip trip = new Trip();
    trip.timestamp = start;
    // The end is the last fix's timestamp: for 3 fixes, start + 120,000.
    trip.timestampEnd = start + (fixes - 1) * 60_000L;
    trip.trackingId = "track-1";
    trip.isValid = true;
    harness.store.saveTrip(trip);
    harness.store.flushIfDue(true);
    return trip;
  }

  private static List<Object> values(List<Map<String, Object>> points, String key) {
    List<Object> values = new ArrayList<>();
    for (Map<String, Object> point : points) {
      values.add(point.get(key));
    }
    return values;
  }

  @Test
  public void recordedPointsReachTheQueueAndTheWatermarksThenSkipThem() throws Exception {
    TripPayload settings = SdkHarness.settings(TripStartDetectionModeAndroid.Default);
    settings.uploadConfig.setUploadOnTripEnd(true);
    startSdk(settings);
    harness.tripManager.startDrive("track-1", start);
    storeFixes(4);
    SdkLogger.log(SdkLog.newSdkLog(SdkLog.LogLevel.INFO, "upload test", "UploadTest", "run"));
    // The manual trip ends valid, and uploadOnTripEnd asks for an upload at once.
    harness.tripManager.stopDrive("manual");
    // The trip end queues its upload on the harness's single-threaded executor, so waiting on a
    // no-op submitted after it waits for that upload to finish.
    harness.executor.submit(() -> {}).get();

    List<DataPointMessage> messages = LocalServers.messages(sqs);
    for (DataPointMessage message : messages) {
      assertEquals("app-1", message.applicationId);
      assertEquals("driver-1", message.userId);
      assertEquals(ZDRClientType.android, message.clientType);
    }
    Map<ZDRDataType, List<Map<String, Object>>> sent = LocalServers.points(messages);
    List<Map<String, Object>> fixes = sent.get(ZDRDataType.GPS);
    // Numbers come back as Double or Long from LocalServers.read, so these latitudes compare as
    // doubles and the timestamps as Long.
    assertEquals(List.of(37.0, 37.001, 37.002, 37.003), values(fixes, "latitude"));
    assertEquals(start + 180_000L, fixes.get(3).get("timestamp"));
    Map<?, ?> tripSent = (Map<?, ?>) sent.get(ZDRDataType.TripSummary).get(0).get("trip");
    assertEquals("track-1", tripSent.get("trackingId"));
    assertEquals(start, tripSent.get("timestamp"));
    assertTrue(values(sent.get(ZDRDataType.Battery), "batteryLevel").contains(57L));
    assertEquals(List.of("upload test"), values(sent.get(ZDRDataType.SdkLog), "message"));
    // The watermark equals the last uploaded fix's timestamp, start + 180,000, and the next upload
    // skips fixes at or before it.
    assertEquals(start + 180_000L, harness.store.getClientSnapshot().gpsWatermark);

    // As sendDebugReport asks.
    harness.uploader.uploadNow();
    harness.executor.submit(() -> {}).get();
    // The messages read above stay hidden on the queue, so this read sees only the second upload.
    // It carries only a client snapshot, because the watermarks already cover every point stored
    // before.
    assertEquals(Collections.singleton(ZDRDataType.ClientSnapshot),
        LocalServers.points(LocalServers.messages(sqs)).keySet());
  }

  @Test
  public void onCellularACycleWaitsForATripWhenTheSettingsSaySo() throws Exception {
    TripPayload settings = SdkHarness.settings(TripStartDetectionModeAndroid.Default);
    settings.dataBundle.setCellularUploadNeedsTrip(true);
    // The Wifi radio is on but joined to no network; mobile data is the active network.
    ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    assertEquals(ConnectivityManager.TYPE_MOBILE, ((ConnectivityManager)
        app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType());
    startSdk(settings);
    harness.uploader.runUploadCycle(false);
    // No trip has been recorded yet, so on mobile data the cycle sends nothing.
    assertTrue(LocalServers.messages(sqs).isEmpty());

    recordTrip(3);
    harness.uploader.runUploadCycle(false);
    // The recorded trip lets the cycle send, and all three of its fixes arrive.
    assertEquals(3, LocalServers.points(LocalServers.messages(sqs)).get(ZDRDataType.GPS).size());

    // That trip is on the server now, so a new fix alone leaves the next cycle waiting.
    GPS.Builder fix = new GPS.Builder();
    fix.timestamp = start + 300_000L;
    harness.store.storeGps(fix.build(), false);
    harness.store.flushIfDue(true);
    harness.uploader.runUploadCycle(false);
    // The new fix is not part of a trip, and the earlier trip has already been sent, so the cycle
    // waits again and the queue stays empty.
    assertTrue(LocalServers.messages(sqs).isEmpty());
  }

  @Test
  public void accidentTaskSendsTheTripWithItsEventsAsAnAccidentSummary() throws Exception {
    startSdk(SdkHarness.settings(TripStartDetectionModeAndroid.Default));
    Trip trip = recordTrip(3);
    Event brake = new Event();
    brake.timestamp = start + 30_000;
    brake.eventType = ZDREventType.HardBrake;
    harness.store.queuePoint(brake);
    harness.store.flushIfDue(true);
    // AccidentUploadTask is an inner class of the scheduler, created on it and run on the test
    // thread, so its upload has finished when run returns.
    harness.uploader.new AccidentUploadTask(trip, start + 90_000).run();

    List<Map<String, Object>> accidents =
        LocalServers.points(LocalServers.messages(sqs)).get(ZDRDataType.AccidentSummary);
    assertEquals(1, accidents.size());
    assertEquals(trip.timestamp, ((Map<?, ?>) accidents.get(0).get("trip")).get("timestamp"));
    assertEquals(List.of("HardBrake"),
        values((List<Map<String, Object>>) accidents.get(0).get("events"), "eventType"));
  }
}
