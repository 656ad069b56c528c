/*
 * Checks each rule that ends an automatic drive in an AUTO_ON harness. Fixes and motion samples go
 * straight into the store, the way LocationUpdateManager and MotionSensorListener hand them on.
 * Activity results go straight to TripManager. Every timestamp is an offset from `now`, so time
 * passes only through the data. endReason reads the end reason of the last saved trip, or null
 * while none is saved.
 */
package com.gallevo.sdk.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.testing.SdkHarness;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * How an automatic drive ends: fixes and motion go in where LocationUpdateManager and
 * MotionSensorListener hand them to the store's broadcast; time is the fixes' own.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveEndingRulesTest {
  private SdkHarness harness;
  private long now;

  @Before
  public void setUp() throws Exception {
    // The clock is synced before the harness is built, so `now` matches the SDK's own time.
    SdkHarness.syncClock();
    harness = new SdkHarness(GallevoDriveDetectionMode.AUTO_ON);
    harness.start();
    idle();
    now = System.currentTimeMillis();
  }

  @After
  public void tearDown() throws Exception {
    harness.stopParts();
    harness.close();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void fix(double lat, double speed, double accuracy, long sec) {
    GPS.Builder b = new GPS.Builder();
    b.timestamp = now + sec * 1000;
    b.latitude = lat;
    b.longitude = -122.0;
    b.horizontalAccuracy = accuracy;
    b.rawSpeed = speed;
    harness.store.storeGps(b.build(), true);
    idle();
  }

  private void activity(int type, int confidence) {
    harness.tripManager.onActivityRecognized(new ActivityRecognitionResult(
        Collections.singletonList(new DetectedActivity(type, confidence)), now, 0));
    idle();
  }

  /** Rising in-vehicle confidence, then fixes north at the given speed a second apart. */
  private void driveOff(double speed, int fixes) {
    activity(DetectedActivity.IN_VEHICLE, 40);
    activity(DetectedActivity.IN_VEHICLE, 60);
    for (int s = 0; s < fixes; s++) {
      // 9e-6 degrees is about 1 m, so each fix is `speed` meters north of the one before; at 15
      // m/s that is 0.000135 degrees.
      fix(37.0 + s * speed * 9e-6, speed, 5, s);
    }
  }

  private String endReason() {
    List<Trip> trips = harness.store.getTrips(0, Long.MAX_VALUE, -1);
    return trips.isEmpty() ? null : trips.get(trips.size() - 1).tripEndReason;
  }

  /** Four samples a second of strides: accelerations swinging +-3 on each axis, a steady turn. */
  private void strides(long fromMs, long toMs) {
    for (long t = fromMs; t < toMs; t += 250) {
      Motion.MotionBuilder m = new Motion.MotionBuilder();
      m.timestamp = now + t;
      // t / 250 alternates parity: t = 0 gives +3 and t = 250 gives -3.
      double a = (t / 250) % 2 == 0 ? 3 : -3;
      m.accelerationX = a;
      m.accelerationY = a;
      m.accelerationZ = a;
      m.gyroscopeX = 0.6;
      harness.store.broadcastPoint(m.buildMotion(), "kNotificationNewMotionPoint");
    }
    idle();
  }

  @Test
  public void walkingEndsTheDriveAMinuteAfterTheWalkingDetectorFires() {
    driveOff(15, 10);
    // About 155 m north of the start, at 1 m/s and 10 s.
    fix(37.0014, 1, 5, 10); // a slow fix opens the walking window
    strides(10_000, 27_000); // three walking windows: DRIVE_ENDING_BY_WALKING
    // A sample at 50 s is not yet enough to end the drive.
    strides(50_000, 51_000);
    assertNull(endReason());
    // A sample at 70 s is.
    strides(70_000, 70_250);
    assertEquals(EndReason.WALKING_DETECTOR, endReason());
  }

  @Test
  public void standingStillForTenMinutesEndsTheDriveWithLowDisplacement() {
    driveOff(15, 61);
    // The latitude of the last moving fix, at 60 s.
    double stop = 37.0 + 60 * 15 * 9e-6;
    // A fix every 30 s from 90 s; the drive stays open until the fix at 660 s, 600 s after the
    // last moving fix.
    for (int s = 90; s <= 660; s += 30) {
      fix(stop, 0, 5, s);
      assertEquals(s < 660 ? null : EndReason.LOW_DISPLACEMENT, endReason());
    }
  }

  @Test
  public void theDriveEndingTimeoutEndsTheDriveAfterFiveMinutes() {
    driveOff(15, 10);
    activity(DetectedActivity.ON_FOOT, 80); // DRIVE_ENDING
    // A 50 m fix at 290 s leaves the drive open; the next one, at 310 s, ends it.
    fix(37.01, 0, 50, 290);
    assertNull(endReason());
    fix(37.01, 0, 50, 310);
    assertEquals(EndReason.DRIVE_TIMEOUT, endReason());
  }

  @Test
  public void aDriveWithoutGoodFixesForEightMinutesEndsAsInvalid() {
    driveOff(5, 3); // three 5 m/s fixes start it; then only fixes of 100 m accuracy
    // At 470 s the drive is still open; by 490 s, past 480 s, it has ended.
    fix(37.0, 5, 100, 470);
    assertNull(endReason());
    fix(37.0, 5, 100, 490);
    assertEquals(EndReason.INVALID_TRIP, endReason());
  }
}
