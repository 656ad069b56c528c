/*
 * Tests drive detection end to end through the paths the platform uses. Fixes go through the
 * shadow LocationManager. Activity and geofence results go through
 * UserActivityService.onHandleIntent, called by reflection. The app's notifications are read back
 * from started-service intents. start grants location, enables GPS, syncs the clock and records t0
 * before starting the harness. Because getNextStartedService hands each intent out once,
 * appIntents keeps every app-service intent in `sent` across calls; tests clear it whenever
 * earlier intents should no longer count.
 */
package com.gallevo.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoLocationSettingsResult;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.services.UserActivityService;
import com.gallevo.sdk.testing.SdkHarness;
import com.gallevo.sdk.thrift.TripStartDetectionModeAndroid;
import com.gallevo.sdk.thrift.ZDREventType;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveDetectionTest {
  private SdkHarness harness;
  private long t0;
  /**
   * Every intent for the app's service seen so far, filtered by action on each call.
   */
  private final List<Intent> sent = new ArrayList<>();

  @After
  public void tearDown() throws Exception {
    if (harness != null) {
      harness.stopParts();
      harness.close();
    }
  }

  private void start(SdkHarness h) {
    harness = h;
    shadowOf(h.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    SdkHarness.syncClock();
    // Elapsed-time base for fixes; their elapsed time is t0 plus sec seconds.
    t0 = SystemClock.elapsedRealtime();
    h.start();
    idle();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A fix from the platform's GPS provider on longitude -122, sec seconds after start(). */
  private void fix(double lat, float speed, float accuracy, long sec) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(-122.0);
    l.setSpeed(speed);
    l.setAccuracy(accuracy);
    // Wall and elapsed time are both offset by sec, so fixes can lie ahead of the clock, which is
    // never advanced.
    l.setTime(System.currentTimeMillis() + sec * 1000);
    l.setElapsedRealtimeNanos((t0 + sec * 1000) * 1_000_000L);
    shadowOf(locationManager()).simulateLocation(l);
    idle();
  }

  /** An activity result sent to the PendingIntent activity recognition was given. */
  private void activity(int type, int confidence) throws Exception {
    PendingIntent pi = ActivityRecognition.ActivityRecognitionApi.getPendingIntent();
    // A copy of the intent recognition was registered with, carrying the result extra.
    Intent intent = new Intent(shadowOf(pi).getSavedIntent()).putExtra(
        ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(
            Collections.singletonList(new DetectedActivity(type, confidence)),
            System.currentTimeMillis(), SystemClock.elapsedRealtime()));
    deliver(intent);
  }

  private void deliver(Intent intent) throws Exception {
    UserActivityService service =
        Robolectric.buildService(UserActivityService.class, intent).create().get();
    // onHandleIntent is called directly on the test thread, so the work is done when deliver
    // returns.
    Method handle = UserActivityService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(service, intent);
    idle();
  }

  /** The intents the app's service was started with, by action. */
  private List<Intent> appIntents(String action) {
    for (Intent i; (i = shadowOf(harness.app).getNextStartedService()) != null; ) {
      // Only intents aimed at the app's service are kept; any other started service is dropped.
      if (SdkHarness.APP_SERVICE.equals(i.getComponent().getClassName())) {
        sent.add(i);
      }
    }
    List<Intent> found = new ArrayList<>();
    for (Intent i : sent) {
      if (action.equals(i.getAction())) {
        found.add(i);
      }
    }
    return found;
  }

  private DriveInfo driveEnd() {
    List<Intent> ends = appIntents("com.gallevo.sdk.drive_end");
    // Exactly one drive_end may have been sent.
    assertEquals(1, ends.size());
    return (DriveInfo) ends.get(0).getSerializableExtra("data");
  }

  private Trip savedTrip() {
    List<Trip> trips = harness.store.getTrips(0, Long.MAX_VALUE, -1);
    // The latest trip; fails with an exception when none is saved.
    return trips.get(trips.size() - 1);
  }

  /**
   * Rising in-vehicle confidence, then fixes a second apart heading north at about 15 m/s
   * (0.000135 deg of latitude a second) that report 12 to 18 m/s.
   */
  private void driveOff(int fixes) throws Exception {
    activity(DetectedActivity.IN_VEHICLE, 40);
    activity(DetectedActivity.IN_VEHICLE, 60);
    for (int s = 0; s < fixes; s++) {
      // Reported speeds cycle 12 to 18 while each fix moves about 15 m.
      fix(37.0 + s * 0.000135, 12 + s % 7, 5f, s);
    }
  }

  @Test
  public void activityAndFixesMakeADriveThatEndsInTheAppsDriveEndIntent() throws Exception {
    start(new SdkHarness(GallevoDriveDetectionMode.AUTO_ON));
    driveOff(40);
    // The PartialTrip marker exists while the drive is open.
    assertEquals(1, partialTripMarkers());
    activity(DetectedActivity.ON_FOOT, 80);
    // On foot and a 50 m fix at 400 s: the drive ends with DriveTimeout.
    fix(37.006, 0f, 50f, 400);

    List<Intent> starts = appIntents("com.gallevo.sdk.drive_start");
    Trip trip = savedTrip();
    DriveInfo end = driveEnd();
    DriveStartInfo start = (DriveStartInfo) starts.get(0).getSerializableExtra("data");
    // The start location is the first fix after the trip-start broadcast (the fourth).
    assertEquals(37.0 + 3 * 0.000135, start.startLocation.latitude, 1e-9);
    assertEquals(trip.timestamp, start.startTimeMillis);
    assertEquals("DriveTimeout", trip.tripEndReason);
    assertTrue(trip.isValid && end.isValid);
    // 40 fixes, from 0 s to 39 s.
    assertEquals(39.0, trip.driveTime, 1e-9);
    assertEquals(trip.timestamp + 39000, end.endTimeMillis);
    // 39 steps of 0.000135 degrees, about 15.01 m each, total 585.4 m.
    assertEquals(585.4, end.distanceMeters, 1.0);
    assertEquals(end.distanceMeters / 39.0, end.averageSpeed, 1e-9);
    // The maximum is at most the highest reported speed, 18 m/s.
    assertTrue(end.maxSpeed > end.averageSpeed && end.maxSpeed <= 18);
    // The waypoints begin at the first fix, although the start location is the fourth.
    assertEquals(37.0, end.waypoints.get(0).latitude, 0);
    assertEquals(37.0 + 39 * 0.000135, end.waypoints.get(end.waypoints.size() - 1).latitude, 1e-9);
    // The marker is removed when the drive ends.
    assertEquals(0, partialTripMarkers());
  }

  private int partialTripMarkers() {
    return harness.store.getDataPoints(PartialTrip.class, 0, Long.MAX_VALUE, -1).size();
  }

  @Test
  public void gpsOnlyModeStartsADriveFromFixesAloneAndEndsItStandingStill() throws Exception {
    start(new SdkHarness(SdkHarness.settings(
        TripStartDetectionModeAndroid.NoGoogleActivityRecognitionMode), GallevoDriveDetectionMode.AUTO_ON));
    // 150 m each 10 s for 7 minutes, then standing still for 11 minutes.
    for (int s = 0; s <= 420; s += 10) {
      // 43 fixes, 0 s to 420 s, every 10 s.
      fix(37.0 + s * 0.000135, 15f, 5f, s);
    }
    for (int s = 450; s <= 1080; s += 30) {
      // Every 30 s from 450 s to 1080 s, at the 420 s position.
      fix(37.0 + 420 * 0.000135, 0f, 5f, s);
    }
    Trip trip = savedTrip();
    DriveInfo end = driveEnd();
    assertEquals("LowDisplacement", trip.tripEndReason);
    // The drive ends at the last moving fix, 420 s after the trip timestamp.
    assertEquals(trip.timestamp + 420_000, end.endTimeMillis);
    // 420 s at about 15 m/s, close to 6300 m.
    assertEquals(6300, end.distanceMeters, 50);
    assertEquals(1, appIntents("com.gallevo.sdk.drive_start").size());
  }

  @Test
  public void aGeofenceExitWakesDetectionWithoutActivity() throws Exception {
    start(new SdkHarness(GallevoDriveDetectionMode.AUTO_ON));
    fix(37.0, 0f, 5f, 0); // the geofence monitor's fix places the fence
    // An exit naming every registered fence, sent to the geofencing PendingIntent.
    Intent exit = new Intent(shadowOf(LocationServices.GeofencingApi.getPendingIntent())
        .getSavedIntent())
        .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
        .putExtra(GeofencingEvent.EXTRA_TRIGGERING_GEOFENCES,
            new ArrayList<>(LocationServices.GeofencingApi.getGeofences()));
    deliver(exit);
    // Five moving fixes after the exit are enough for a drive_start with no activity result.
    for (int s = 1; s < 6; s++) {
      fix(37.0 + s * 0.000135, 15f, 5f, s);
    }
    assertEquals(1, appIntents("com.gallevo.sdk.drive_start").size());
    // Exactly one Geofence point is stored.
    assertEquals(1, harness.store.getDataPoints(
        com.gallevo.sdk.data.Geofence.class, 0, Long.MAX_VALUE, -1).size());
  }

  @Test
  public void manualDrivesCarryTheirTrackingAndSessionIdsInBothModes() throws Exception {
    for (GallevoDriveDetectionMode mode : GallevoDriveDetectionMode.values()) {
      // The previous mode's harness is torn down before the next one starts.
      if (harness != null) {
        harness.stopParts();
        harness.close();
      }
      // Otherwise the previous mode's drive_start would be counted again.
      sent.clear();
      start(new SdkHarness(mode));
      // What GallevoImpl.startSession, startDrive, stopDrive and stopSession do once set up.
      SdkPreferences prefs = SdkPreferences.from(harness.app);
      prefs.setSessionId("s-" + mode);
      harness.tripManager.startManualDrive("t-" + mode);
      // The tracking id is stored only after startManualDrive, yet the drive_start must still
      // carry it.
      prefs.setTrackingId("t-" + mode);
      idle();
      // The only fix, at 37.0, becomes the start location.
      fix(37.0, 10f, 5f, 1);
      harness.tripManager.stopManualDrive();
      idle();
      // Cleared after the stop; the drive_end, sent earlier, already carries both ids.
      prefs.setTrackingId(null);
      prefs.setSessionId(null);

      DriveStartInfo start = (DriveStartInfo)
          appIntents("com.gallevo.sdk.drive_start").get(0).getSerializableExtra("data");
      DriveInfo end = driveEnd();
      Trip trip = savedTrip();
      assertEquals("t-" + mode, start.trackingId);
      assertEquals("s-" + mode, start.sessionId);
      assertEquals(37.0, start.startLocation.latitude, 0);
      assertEquals("t-" + mode, end.trackingId);
      assertEquals("s-" + mode, end.sessionId);
      assertEquals("t-" + mode, trip.trackingId);
      assertEquals("s-" + mode, trip.sessionId);
      assertEquals("ManualStop", trip.tripEndReason);
      assertTrue(trip.isValid && !trip.autoStart);
    }
  }

  @Test
  public void autoOffEndsTheDriveAndStopsDetectionUntilAutoOn() throws Exception {
    start(new SdkHarness(GallevoDriveDetectionMode.AUTO_ON));
    driveOff(10);
    assertEquals(1, appIntents("com.gallevo.sdk.drive_start").size());
    // Switching off mid-drive ends the drive with AutoOff.
    harness.tripManager.setDetectionMode(GallevoDriveDetectionMode.AUTO_OFF);
    idle();
    assertEquals("AutoOff", savedTrip().tripEndReason);
    assertEquals(1, appIntents("com.gallevo.sdk.drive_end").size());
    // Activity recognition, geofences and location updates are all torn down.
    assertNull(ActivityRecognition.ActivityRecognitionApi.getPendingIntent());
    assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());
    assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

    harness.tripManager.setDetectionMode(GallevoDriveDetectionMode.AUTO_ON);
    idle();
    // Drops the first drive's intents, so the new drive_start is counted alone.
    sent.clear();
    driveOff(10);
    assertEquals(1, appIntents("com.gallevo.sdk.drive_start").size());
  }

  @Test
  public void aPartialTripLeftByADeadProcessIsResumedAndTheAppHearsOfIt() throws Exception {
    // Two minutes before start, as if the process had died mid-drive.
    long begin = System.currentTimeMillis() - 120_000;
    SdkHarness h = new SdkHarness(GallevoDriveDetectionMode.AUTO_ON);
    PartialTrip partial = new PartialTrip();
    partial.timestamp = begin;
    partial.autoStart = true;
    // The marker and fixes are queued before start, so the harness finds them at startup.
    h.store.queuePoint(partial);
    // Seven fixes, 0 s to 60 s, 150 m apart.
    for (int s = 0; s <= 60; s += 10) {
      GPS.Builder b = new GPS.Builder();
      b.timestamp = begin + s * 1000;
      b.latitude = 37.0 + s * 0.000135;
      b.longitude = -122.0;
      b.horizontalAccuracy = 5;
      b.rawSpeed = 15;
      h.store.queuePoint(b.build());
    }
    start(h);

    DriveResumeInfo resume = (DriveResumeInfo)
        appIntents("com.gallevo.sdk.drive_resume").get(0).getSerializableExtra("data");
    assertEquals(begin, resume.startTimeMillis);
    // The gap begins at the last fix before the restart, 60 s in.
    assertEquals(begin + 60_000, resume.driveGapStartTimestampMillis);
    assertTrue(resume.driveGapEndTimestampMillis >= begin + 120_000); // the restart
    List<Event> events = h.store.getEvents(0, Long.MAX_VALUE);
    // The gap is stored as the first event.
    assertEquals(ZDREventType.MissingTripSection, events.get(0).eventType);

    // 130 steps of 0.000135 degrees from the original start.
    fix(37.0 + 130 * 0.000135, 15f, 5f, 10);
    activity(DetectedActivity.ON_FOOT, 80);
    fix(37.02, 0f, 50f, 400);
    DriveInfo end = driveEnd();
    assertEquals(begin, end.startTimeMillis);
    assertEquals(130 * 15.01, end.distanceMeters, 3); // from the start before the restart
    // A resumed drive sends drive_resume, not drive_start.
    assertTrue(appIntents("com.gallevo.sdk.drive_start").isEmpty());
  }

  @Test
  public void aPartialTripWithoutFixesForFiveMinutesIsSavedAsEnded() throws Exception {
    SdkHarness h = new SdkHarness(GallevoDriveDetectionMode.AUTO_ON);
    PartialTrip partial = new PartialTrip();
    // Ten minutes old with no fixes at all, so it is saved as ended rather than resumed.
    partial.timestamp = System.currentTimeMillis() - 600_000;
    partial.autoStart = true;
    h.store.queuePoint(partial);
    start(h);
    Trip trip = savedTrip();
    assertEquals(partial.timestamp, trip.timestamp);
    assertEquals("PartialTrip", trip.tripEndReason);
    assertEquals(partial.timestamp, driveEnd().startTimeMillis);
    assertTrue(appIntents("com.gallevo.sdk.drive_resume").isEmpty());
  }

  @Test
  public void theAppHearsOfLostLocationPermissionAndSettings() throws Exception {
    start(new SdkHarness(GallevoDriveDetectionMode.AUTO_ON));
    // Permission is withdrawn after startup, before tracking begins.
    shadowOf(harness.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    activity(DetectedActivity.IN_VEHICLE, 40);
    activity(DetectedActivity.IN_VEHICLE, 60); // location tracking starts, and finds no permission
    List<Intent> permission = appIntents("com.gallevo.sdk.location_permission_change");
    // The latest permission notice reports false.
    assertEquals(false, permission.get(permission.size() - 1).getSerializableExtra("data"));

    sent.clear();
    shadowOf(locationManager()).setLocationEnabled(false);
    idle();
    // The settings check runs on an AsyncTask thread.
    for (int i = 0; i < 500 && appIntents("com.gallevo.sdk.location_setting_change").isEmpty(); i++) {
      Thread.sleep(10);
    }
    GallevoLocationSettingsResult settings = (GallevoLocationSettingsResult)
        appIntents("com.gallevo.sdk.location_setting_change").get(0).getSerializableExtra("data");
    // The one error expected in the settings result.
    assertEquals(Collections.singletonList(GallevoLocationSettingsResult.Error.GOOGLE_PLAY_SERVICES_ERROR_RESULT),
        settings.errors);
  }

  private LocationManager locationManager() {
    return (LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE);
  }
}
