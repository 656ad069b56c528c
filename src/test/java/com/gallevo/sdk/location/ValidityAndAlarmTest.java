/*
 * Two Robolectric tests of how the SDK reacts to its licence check and how it schedules its wakeup
 * alarm, both built on SdkHarness. The first runs ValidityChecker against the server that
 * LocalServers.licence starts, then expects GallevoImpl's instance to be gone. The second calls
 * GallevoImpl's private applyDetectionMode through reflection. It then reads the shadow
 * AlarmManager after each mode change, after a firing handled by WakeupReceiver and after a trip
 * start. The Robolectric clock stands still, so each expected trigger time can be an exact
 * elapsedRealtime sum.
 */
package com.gallevo.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.receiver.WakeupReceiver;
import com.gallevo.sdk.testing.LocalServers;
import com.gallevo.sdk.testing.SdkHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ValidityAndAlarmTest {
  private SdkHarness harness;

  @After
  public void tearDown() throws Exception {
    harness.close();
  }

  @Test
  public void validityCheckRefusedWith401TearsTheSdkDown() throws Exception {
    harness = new SdkHarness(GallevoDriveDetectionMode.AUTO_ON);
    GallevoConfiguration config =
        new GallevoConfiguration("driver-1", "some-key", null, GallevoDriveDetectionMode.AUTO_ON);
    // The daily check, run on the SDK's executor as scheduleChecks runs it.
    try (AutoCloseable licenceServer = LocalServers.licence()) {
      // get() blocks until the check has finished and rethrows anything it threw, and the licence
      // server stays up until it returns; closing the resource afterwards stops that server.
      harness.executor.submit(new ValidityChecker(harness.app, config, "install-1")).get();
    }
    // The SDK may finish tearing down through work posted to the main looper, so each pass runs
    // that looper and then sleeps. The loop gives up after 100 passes of 20 ms, about two seconds,
    // and the assertion below then reports the instance still being set.
    for (int i = 0; i < 100 && GallevoImpl.getInstance() != null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertNull(GallevoImpl.getInstance());
  }

  @Test
  public void alarmIsSetByModeOrDriveReArmedWhenItFiresAndCancelledOtherwise() throws Exception {
    harness = new SdkHarness(GallevoDriveDetectionMode.AUTO_ON);
    ShadowAlarmManager alarms =
        shadowOf((AlarmManager) harness.app.getSystemService(Context.ALARM_SERVICE));
    // What setup, setGallevoDriveDetectionMode, startDrive and stopDrive apply.
    Method apply = GallevoImpl.class.getDeclaredMethod(
        "applyDetectionMode", GallevoDriveDetectionMode.class, boolean.class);
    // applyDetectionMode is private, so it is found with getDeclaredMethod and opened here; a
    // rename or a change to its parameter types makes the lookup above throw
    // NoSuchMethodException.
    apply.setAccessible(true);
    apply.invoke(GallevoImpl.getInstance(), GallevoDriveDetectionMode.AUTO_ON, false);
    // getNextScheduledAlarm also takes the alarm off the shadow's list, so the list is empty here,
    // as after a real one-shot firing; the count of one below is then the receiver's new alarm.
    ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(SystemClock.elapsedRealtime() + 900_000, alarm.triggerAtTime);
    // It fires (a one-shot alarm is then gone): the receiver sets the next one.
    new WakeupReceiver().onReceive(harness.app, shadowOf(alarm.operation).getSavedIntent());
    assertEquals(1, alarms.getScheduledAlarms().size());

    // A drive starts: the trip broadcast re-arms it at the in-drive interval.
    harness.tripManager.startDrive("track-1", null);
    shadowOf(Looper.getMainLooper()).idle();
    // During a drive the trigger is 300,000 ms (five minutes) ahead, against 900,000 ms (fifteen
    // minutes) in AUTO_ON with no drive; peek leaves the alarm listed.
    assertEquals(SystemClock.elapsedRealtime() + 300_000, alarms.peekNextScheduledAlarm().triggerAtTime);

    apply.invoke(GallevoImpl.getInstance(), GallevoDriveDetectionMode.AUTO_OFF, false);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    // With AUTO_OFF, passing false left no alarm and passing true sets exactly one, so the boolean
    // alone decides whether an alarm stays.
    apply.invoke(GallevoImpl.getInstance(), GallevoDriveDetectionMode.AUTO_OFF, true);
    assertEquals(1, alarms.getScheduledAlarms().size());
    // Once the SDK is gone, a firing alarm cancels rather than re-arms.
    harness.close();
    // The saved intent of the first alarm is reused, since WakeupReceiver reads only that intent
    // and the SDK's state; with no instance it must cancel, leaving the list empty. tearDown then
    // calls close a second time, where the null check on the instance applies.
    new WakeupReceiver().onReceive(harness.app, shadowOf(alarm.operation).getSavedIntent());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
