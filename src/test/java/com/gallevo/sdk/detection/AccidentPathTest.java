/*
 * Drives an accident through the SDK in a Robolectric manual drive and checks what reaches the
 * event store, the app's service and the uploader. setUp turns raw-sensor recording on, builds a
 * DriveRig and starts its drive. It also swaps the uploader's executor for one whose schedule only
 * collects tasks in `uploads`, so a test can see what would have been uploaded without anything
 * running. The first test feeds a simulated impact and standstill through the sensors. The second
 * builds the accident record itself and hands it straight to onAccidentDetected.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentRawGravity;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.data.TripFlags;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.detection.accident.AccidentRecord;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.upload.UploadScheduler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** An accident, from raw sensor readings or the mock path, to the app's service. */
@RunWith(RobolectricTestRunner.class)
public class AccidentPathTest {
  private DriveRig rig;
  private final List<Runnable> uploads = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // A static flag that outlives the test, so tearDown must set it back to false.
    TripFlags.recordRawSensors = true;
    rig = new DriveRig(null);
    // Records what TripManager hands the uploader's executor instead of reaching SQS.
    rig.harness.uploader.executorService = new ScheduledThreadPoolExecutor(1) {
      @Override
      public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        // Tasks are only collected and never run, so nothing leaves the process.
        uploads.add(task);
        return null;
      }
    };
    rig.startDrive();
  }

  @After
  public void tearDown() throws Exception {
    TripFlags.recordRawSensors = false;
    rig.close();
  }

  private Event accident() {
    List<Event> accidents = new ArrayList<>();
    for (Event event : rig.harness.store.getEvents(0, Long.MAX_VALUE)) {
      if (event.eventType == ZDREventType.Accident) accidents.add(event);
    }
    // Exactly one Accident event must be stored; none, or a duplicate from a second detection,
    // fails here.
    assertEquals(1, accidents.size());
    return accidents.get(0);
  }

  private AccidentInfo appAccident() {
    return (AccidentInfo) rig.nextAppIntent("com.gallevo.sdk.accident").getSerializableExtra("data");
  }

  @Test
  public void impactThenStandstillIsAnAccidentAtTheAppService() throws Exception {
    // Twelve one-second fixes at 20 m/s put the drive at speed before the impact.
    for (int i = 0; i < 12; i++) rig.fix(20);
    // Around an impact at 0 ms: 1 g, then 1 s of 3.5 g, then 1 g, with gravity throughout; the
    // fixes at -500, 500, 1500 and 2500 ms fall from 20 m/s to a standstill.
    double[] speeds = {20, 5, 0.5, 0.5};
    // 20 ms steps (50 Hz) from -1500 ms to 2980 ms, 225 samples in all.
    for (int ms = -1500; ms < 3000; ms += 20) {
      // True only at -500, 500, 1500 and 2500 ms; (ms + 500) / 1000 then indexes speeds, e.g. 1500
      // gives index 2, 0.5 m/s.
      if (ms >= -500 && (ms + 500) % 1000 == 0) {
        // Drains the sensor handler threads first, so readings up to now are delivered before the
        // fix.
        rig.idleAll();
        double speed = speeds[(ms + 500) / 1000];
        // Places the fix at the current time, `speed` meters on, without moving the clock.
        rig.fix(speed, speed);
      }
      // 3.5 g for the 50 samples with 0 <= ms < 1000, and 1 g elsewhere.
      float g = ms >= 0 && ms < 1000 ? 3.5f : 1f;
      rig.sense(Sensor.TYPE_ACCELEROMETER, 0, 0, g * 9.81f);
      rig.sense(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
      rig.tick(20);
    }
    rig.idleAll();
    // Read while the drive is still active, because the accident's driveId must equal this trip
    // timestamp.
    long tripStart = rig.harness.tripManager.activeDrive.trip.timestamp;
    // A minute standing still settles the vote
    for (int i = 0; i < 62; i++) {
      // Each second brings a fix that reports 0.5 m/s but moves 0 m.
      rig.tick(1000);
      rig.fix(0.5, 0);
    }

    JSONObject data = new JSONObject(accident().data);
    assertEquals("Voting", data.getString("reason"));
    assertEquals("HIGH", data.getString("confidence"));
    assertTrue(data.getJSONObject("votes").getDouble("T") > 1.3);
    // The raw readings around the impact are kept with it; TripFlags also keeps them all.
    assertTrue(rig.harness.store.getDataPoints(AccidentRawAccelerometer.class, 0, Long.MAX_VALUE, -1).size() > 100);
    assertTrue(rig.harness.store.getDataPoints(AccidentRawGravity.class, 0, Long.MAX_VALUE, -1).size() > 100);
    assertTrue(rig.harness.store.getDataPoints(RawAccelerometer.class, 0, Long.MAX_VALUE, -1).size() > 100);

    AccidentInfo info = appAccident();
    assertEquals(GallevoAccidentConfidence.HIGH, info.confidence);
    assertEquals(Long.toString(tripStart), info.driveId);
    assertEquals(data.getString("accident_id"), info.accidentId);
    // The first task scheduled after the accident is its upload.
    assertTrue(uploads.get(0) instanceof UploadScheduler.AccidentUploadTask);

    // The drive_end DriveInfo lists the stored accident as a COLLISION event.
    DriveInfo drive = rig.stopDrive();
    List<GallevoEventType> types = new ArrayList<>();
    for (GallevoEvent event : drive.events) types.add(event.eventType);
    assertTrue(types.contains(GallevoEventType.COLLISION));
  }

  @Test
  public void mockAccidentTakesTheSamePathButIsNotUploaded() throws Exception {
    rig.fix(20);
    // What triggerMockAccident does once the licence check has let it through
    com.gallevo.sdk.data.TripTracker drive = rig.harness.tripManager.activeDrive;
    // The info takes the last fix's time and place, LOW confidence and the trip timestamp as its
    // drive id.
    AccidentInfo info = AccidentDetector.buildAccidentInfo(drive.lastPoint.timestamp,
        drive.lastPoint, GallevoAccidentConfidence.LOW, drive.trip.timestamp,
        SdkPreferences.from(rig.app));
    AccidentRecord record = AccidentDetector.buildAccidentRecord(
        "{}", info, new HashMap<>(), -1.0, null, "Fake Accident");
    // A second detector on the same store and broadcast manager, so its event and intent land
    // where the test reads them.
    new AccidentDetector(rig.app, rig.harness.store, LocalBroadcastManager.getInstance(rig.app),
        new JSONObject(), drive.trip.timestamp).onAccidentDetected(record, ZDREventType.Accident);
    rig.idle();

    assertEquals("Fake Accident", new JSONObject(accident().data).getString("reason"));
    AccidentInfo sent = appAccident();
    assertEquals(GallevoAccidentConfidence.LOW, sent.confidence);
    assertEquals(info.accidentId, sent.accidentId);
    assertEquals(drive.lastPoint.latitude, sent.location.latitude, 1e-9);
    // Other tasks may be scheduled, but none of them is an accident upload.
    assertFalse(uploads.stream().anyMatch(t -> t instanceof UploadScheduler.AccidentUploadTask));
  }
}
