/*
 * Robolectric tests of persistence. One test writes a GPS fix, a trip and two events through a
 * DataPointStore on a single-thread executor and reads them back field for field. The other saves
 * a GallevoConfiguration in SdkPreferences and reads it back.
 */
package com.gallevo.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.thrift.ZDREventType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class DataPointStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

  @After
  public void tearDown() {
    // Stops the executor the store was given, so its thread does not outlive the test.
    executor.shutdownNow();
  }

  @Test
  public void queuedPointsAreFlushedAndReadBackWithTheirValues() {
    DataPointStore store = new DataPointStore(context, executor, "abcdefghijkl");
    GPS.Builder fix = new GPS.Builder();
    fix.timestamp = 1000L;
    fix.latitude = 37.5;
    fix.longitude = -122.25;
    fix.altitude = 12;
    fix.course = 90;
    fix.horizontalAccuracy = 4.5;
    fix.rawSpeed = 13.25;
    Trip trip = new Trip();
    trip.timestamp = 1000L;
    trip.timestampEnd = 9000L;
    trip.trackingId = "track-1";
    trip.distance = 1234.5;
    trip.isValid = true;
    Event event = new Event();
    event.timestamp = 2000L;
    event.eventType = ZDREventType.HardBrake;
    event.data = "{\"magnitude_mps2\":3.5}";
    store.queuePoint(fix.build());
    store.saveTrip(trip);
    store.queuePoint(event);
    // An event with no type before it, stored with its type column NULL.
    Event untyped = new Event();
    untyped.timestamp = 1500L;
    store.queuePoint(untyped);
    // Forces the queued points to be written before they are read.
    store.flushIfDue(true);

    List<GPS> fixes = store.getGpsPoints(0, Long.MAX_VALUE);
    assertEquals(1, fixes.size());
    assertEquals(fix.build(), fixes.get(0));
    // A delta of 0 demands the exact value. Both 13.25 and 1234.5 are exact in binary, so no
    // rounding can excuse a mismatch.
    assertEquals(13.25, fixes.get(0).rawSpeed, 0);
    List<Trip> trips = store.getTrips(0, Long.MAX_VALUE, -1);
    assertEquals(trip, trips.get(0));
    assertEquals("track-1", trips.get(0).trackingId);
    assertEquals(1234.5, trips.get(0).distance, 0);
    // Events come back in timestamp order: the untyped one at 1500 precedes the brake at 2000,
    // although it was queued later.
    List<Event> events = store.getEvents(0, Long.MAX_VALUE);
    assertEquals(2, events.size());
    assertNull(events.get(0).eventType);
    assertEquals(ZDREventType.HardBrake, events.get(1).eventType);
    // The event's JSON data must come back as the same string.
    assertEquals(event.data, events.get(1).data);
    store.shutdown();
  }

  @Test
  public void configurationSavedInPreferencesReadsBackEqual() {
    GallevoConfiguration config =
        new GallevoConfiguration("driver-7", "key", null, GallevoDriveDetectionMode.AUTO_OFF);
    SdkPreferences.from(context).saveConfiguration(config);
    // The reset sits between the save and the read, and the configuration read back must still
    // equal the saved one.
    SdkPreferences.reset();
    assertEquals(config, SdkPreferences.from(context).getConfiguration());
  }
}
