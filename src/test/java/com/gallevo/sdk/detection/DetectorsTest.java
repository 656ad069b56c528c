/*
 * Runs each detector on input meant to fire it and checks the stored events, the DriveInfo event
 * kinds and the score. Most tests drive a manual drive through DriveRig. The recovery tests
 * instead plant a cut-short trip in the store and let savePartialTrip finish it. kinds, events and
 * count read the results; shakeAndTurn and recoveredTrip build the motion input.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.SpeedBand;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.ClockUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each detector, started by TripManager in a manual drive, on input that fires it. */
@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
  private DriveRig rig;

  @After
  public void tearDown() throws Exception {
    // rig is still null if a test failed before building one.
    if (rig != null) rig.close();
  }

  private static List<String> kinds(DriveInfo drive) {
    List<String> kinds = new ArrayList<>();
    // "TYPE/SEVERITY" strings let a test compare the whole event list through its toString.
    for (GallevoEvent event : drive.events) kinds.add(event.eventType + "/" + event.severity);
    return kinds;
  }

  private List<Event> events(ZDREventType type) {
    List<Event> events = new ArrayList<>();
    for (Event event : rig.harness.store.getEvents(0, Long.MAX_VALUE)) {
      if (event.eventType == type) events.add(event);
    }
    return events;
  }

  private int count(Class<? extends DataPoint> type) {
    return rig.harness.store.getDataPoints(type, 0, Long.MAX_VALUE, -1).size();
  }

  @Test
  public void gpsSpeedChangesGiveGradedAccelerationAndHardBrake() throws Exception {
    rig = new DriveRig(null);
    rig.startDrive();
    // 10 to 26 rises 4 m/s each second (4.0 m/s², LOW); 26 to 8 falls 6 m/s each second, giving
    // the hard brake below -4.45 m/s² (HIGH).
    for (double speed : new double[] {10, 10, 14, 18, 22, 26, 26, 26, 20, 14, 8, 8, 8}) {
      rig.fix(speed);
    }
    DriveInfo drive = rig.stopDrive();

    Event accel = events(ZDREventType.AggressiveAcceleration).get(0);
    Event brake = events(ZDREventType.HardBrake).get(0);
    assertEquals(4.0, new JSONObject(accel.data).getDouble("magnitude_mps2"), 0.01);
    assertEquals(1, accel.severity);
    assertTrue(new JSONObject(brake.data).getDouble("magnitude_mps2") < -4.45);
    assertEquals(2, brake.severity);
    assertEquals("[AGGRESSIVE_ACCELERATION/LOW, HARD_BRAKE/HIGH]", kinds(drive).toString());
    // 2 + 4 penalty points on a trip under 10 km
    assertEquals(94, drive.score.gallevoScore);
  }

  @Test
  public void speedingOverThresholdIsReportedAtTripEndWithSpeedingInfo() throws Exception {
    rig = new DriveRig(null);
    rig.startDrive();
    // Fixes 0-4 and 25-29 are at 30 m/s and the 20 between at 36 m/s; that run of over 15 s is
    // above the 33.52 m/s limit.
    for (int i = 0; i < 30; i++) rig.fix(i < 5 || i >= 25 ? 30 : 36);
    DriveInfo drive = rig.stopDrive();

    assertEquals("[SPEEDING/NOT_AVAILABLE]", kinds(drive).toString());
    GallevoEvent.SpeedingInfo info = drive.events.get(0).speedingInfo;
    assertEquals(33.52, info.speedLimit, 0.01);
    assertEquals(36.0, info.maxSpeed, 0.01);
    assertEquals(36.0, info.avgSpeed, 0.01);
    assertTrue(drive.events.get(0).endTimestampMillis
        - drive.events.get(0).startTimestampMillis > 15000);
    assertEquals(97, drive.score.gallevoScore);
  }

  @Test
  public void postedSpeedLimitsGiveTrailFeaturesAndSpeedBandsInsteadOfSpeeding() throws Exception {
    // Only the OverSpeeding entry of the event config is replaced.
    rig = new DriveRig("{\"use_posted_speed_limit\":true}");
    rig.startDrive();
    for (int i = 0; i < 40; i++) {
      // North for the first 20 fixes, then east, so the trail has a turn between its start and its
      // end.
      rig.heading = i < 20 ? 0 : 90;
      rig.fix(i < 5 ? 20 : 36);
    }
    DriveInfo drive = rig.stopDrive();

    assertTrue(events(ZDREventType.OverSpeeding).isEmpty());
    // At least 30 of the 40 fixes yield a derived feature.
    assertTrue(count(GPSDerivedFeature.class) >= 30);
    assertTrue(count(SpeedBand.class) > 0);
    // start, the turn's peak and the end
    assertTrue(count(TripTrail.class) >= 3);
    assertTrue(drive.waypoints.size() >= 3);
  }

  /**
   * Five samples a second: flat and still, then 8 s of shaking and turning over, then still. With
   * `aboutZ` the rotation vector also turns 45 degrees about the phone's z axis each sample.
   */
  private DriveInfo shakeAndTurn(boolean aboutZ) throws Exception {
    rig = new DriveRig(null);
    rig.startDrive();
    // 50 samples 200 ms apart span 10 s; `use` holds for i = 5..44, 40 samples or 8 s.
    for (int i = 0; i < 50; i++) {
      // Both the wall clock and the simulated clock advance 200 ms per sample.
      Thread.sleep(200);
      rig.tick(200);
      boolean use = i >= 5 && i < 45;
      // Turns 45 degrees more each sample, so gravity goes round the x-z plane; at i = 6 the turn
      // is 270 degrees, x is -9.8 and z is about 0.
      double turn = use ? Math.toRadians(45 * i) : 0;
      // Shaking at up to 0.6 rad/s, with its sign changing from sample to sample.
      float shake = use ? (float) (0.6 * Math.sin(i * 2.1)) : 0;
      rig.sense(Sensor.TYPE_GYROSCOPE, shake, -shake, shake * 0.8f);
      rig.sense(Sensor.TYPE_GRAVITY,
          (float) (9.8 * Math.sin(turn)), 0, (float) (9.8 * Math.cos(turn)));
      rig.sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 22, -40);
      if (aboutZ) {
        rig.sense(Sensor.TYPE_ROTATION_VECTOR,
            0, 0, (float) Math.sin(turn / 2), (float) Math.cos(turn / 2));
      }
      // A fix every fifth sample, i.e. once a second, at 10 m/s and 10 m on.
      if (i % 5 == 0) rig.fix(10, 10);
      rig.idle();
    }
    return rig.stopDrive();
  }

  @Test
  public void motionSensorsGivePhoneUse() throws Exception {
    DriveInfo drive = shakeAndTurn(false);

    assertEquals("[PHONE_USE/NOT_AVAILABLE]", kinds(drive).toString());
    GallevoEvent phoneUse = drive.events.get(0);
    assertTrue(phoneUse.endTimestampMillis - phoneUse.startTimestampMillis > 3000);
    assertEquals(98, drive.score.gallevoScore);
  }

  @Test
  public void turnsAboutOneAxisOfThePhoneAreNotPhoneUse() throws Exception {
    // Every turn has the same axis (0, 0, 1), a turn shift of 1, which the phone-use rule rejects.
    assertTrue(kinds(shakeAndTurn(true)).isEmpty());
  }

  @Test
  public void steadyDriveGivesNoEvents() throws Exception {
    rig = new DriveRig(null);
    rig.startDrive();
    // Thirty seconds at a steady 20 m/s with a level 1 g accelerometer.
    for (int i = 0; i < 30; i++) {
      rig.sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
      rig.fix(20);
    }
    DriveInfo drive = rig.stopDrive();

    assertTrue(rig.harness.store.getEvents(0, Long.MAX_VALUE).isEmpty());
    assertTrue(drive.isValid);
    assertTrue(drive.events.isEmpty());
    assertEquals(100, drive.score.gallevoScore);
  }

  /**
   * Leaves in the store what a drive cut short leaves: its partial trip, fixes and motions, with
   * the phone turning to and fro at `shake` rad/s while it is used.
   */
  private void recoveredTrip(String trackingId, double metersPerSecond, double shake) {
    DataPointStore store = rig.harness.store;
    // One minute back, so the 40 s of data below lies wholly in the past.
    long start = ClockUtils.getTimestamp() - 60_000L;
    Trip trip = new Trip();
    trip.timestamp = start;
    trip.trackingId = trackingId;
    // An empty tracking id marks the trip as automatic.
    trip.autoStart = trackingId.isEmpty();
    store.queuePoint(new PartialTrip(trip));
    // 41 fixes, one a second; each moves metersPerSecond meters north while rawSpeed always
    // reports 36.
    for (int s = 0; s <= 40; s++) {
      GPS.Builder gps = new GPS.Builder();
      gps.timestamp = start + s * 1000L;
      gps.latitude = 37 + s * metersPerSecond / DriveRig.METERS_PER_DEGREE;
      gps.longitude = -122;
      gps.horizontalAccuracy = 5;
      gps.rawSpeed = 36;
      store.queuePoint(gps.build());
    }
    // 200 samples 200 ms apart cover 40 s; use runs for i = 50..99, from 10 s to 20 s.
    for (int i = 0; i < 200; i++) {
      Motion.MotionBuilder motion = new Motion.MotionBuilder();
      motion.timestamp = start + i * 200L;
      if (i >= 50 && i < 100) {
        motion.gyroscopeX = i % 2 == 0 ? shake : -shake;
        motion.gyroscopeY = -motion.gyroscopeX;
        motion.gyroscopeZ = 0.8 * motion.gyroscopeX;
        // IEEEremainder keeps roll in [-pi, pi]: i = 51 gives 12.75 pi, which becomes 0.75 pi.
        motion.roll = Math.IEEEremainder(Math.PI / 4 * i, 2 * Math.PI);
      }
      store.queuePoint(motion.buildMotion());
    }
    // Forces queued points into the store so savePartialTrip finds them.
    store.flushIfDue(true);
  }

  @Test
  public void recoveredPartialTripRunsPostTripDetectors() throws Exception {
    rig = new DriveRig(null);
    recoveredTrip("trip-1", 36, 0.6);
    // Finishes the planted trip and runs the post-trip detectors on it.
    rig.harness.tripManager.savePartialTrip();
    rig.idle();

    DriveInfo drive = rig.driveEnd();
    assertTrue(drive.isValid);
    assertEquals("[SPEEDING/NOT_AVAILABLE, PHONE_USE/NOT_AVAILABLE]", kinds(drive).toString());
    assertEquals(95, drive.score.gallevoScore);
    // The PartialTrip marker is removed once the trip is saved.
    assertTrue(rig.harness.store.getDataPoints(PartialTrip.class, 0, Long.MAX_VALUE, -1).isEmpty());
  }

  @Test
  public void phoneUseWhileThePhoneSwingsHardIsExcluded() throws Exception {
    rig = new DriveRig(null);
    // In the session the x turn rate deviates by over 1.32 rad/s; the still lead-in before it
    // is no part of that deviation.
    recoveredTrip("trip-1", 36, 1.4);
    rig.harness.tripManager.savePartialTrip();
    rig.idle();

    // SPEEDING is still reported; only PHONE_USE is dropped.
    assertEquals("[SPEEDING/NOT_AVAILABLE]", kinds(rig.driveEnd()).toString());
  }

  @Test
  public void invalidTripCarriesNeitherEventsNorScore() throws Exception {
    rig = new DriveRig(null);
    // An automatic trip whose fixes report speed but never move
    recoveredTrip("", 0, 0.6);
    rig.harness.tripManager.savePartialTrip();
    rig.idle();

    DriveInfo drive = rig.driveEnd();
    // The OverSpeeding event is still stored, but an invalid trip's DriveInfo carries none.
    assertFalse(events(ZDREventType.OverSpeeding).isEmpty());
    assertFalse(drive.isValid);
    assertTrue(drive.events.isEmpty());
    assertEquals(0, drive.score.gallevoScore);
  }
}
