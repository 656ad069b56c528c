/*
 * Tests two database-cleanup paths against local servers. One is DatabaseCleaner pruning the
 * current driver's points after an upload. The other is LameDuckManager uploading another driver's
 * database to a local SQS queue and then deleting it. An SdkHarness supplies the store, trip
 * manager, uploader and executor, and a fast executor turns scheduled minutes into milliseconds.
 */
package com.gallevo.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.SdkKey;
import com.gallevo.sdk.testing.LocalServers;
import com.gallevo.sdk.testing.SdkHarness;
import com.gallevo.sdk.thrift.DataPointMessage;
import com.gallevo.sdk.thrift.ZDRDataType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CleanupTest {
  /**
   * Ten minutes in the past, so every stored fix and the drive start lie before the current time.
   */
  private final long start = System.currentTimeMillis() - 600_000;
  /** An executor on which the SDK's minutes pass as milliseconds. */
  private final ScheduledThreadPoolExecutor fast = new ScheduledThreadPoolExecutor(1) {
    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(
        Runnable task, long initialDelay, long delay, TimeUnit unit) {
      return super.scheduleWithFixedDelay(
          task, unit.toMinutes(initialDelay), unit.toMinutes(delay) + 1, TimeUnit.MILLISECONDS);
    }
  };
  private AmazonSQSClient sqs;
  private SdkHarness harness;

  @Before
  public void setUp() throws Exception {
    sqs = LocalServers.sqs();
    harness = new SdkHarness(GallevoDriveDetectionMode.AUTO_OFF);
  }

  @After
  public void tearDown() throws Exception {
    // The fast executor stops before the harness closes, so no task scheduled on it runs while the
    // harness is closing.
    fast.shutdownNow();
    harness.close();
  }

  private static void storeFix(DataPointStore store, long timestamp) {
    GPS.Builder fix = new GPS.Builder();
    fix.timestamp = timestamp;
    fix.latitude = 37.0;
    fix.longitude = -122.0;
    store.storeGps(fix.build(), false);
    // Forces a flush so the fix is in the database before the next step reads or uploads it.
    store.flushIfDue(true);
  }

  private List<Long> storedFixes() {
    List<Long> timestamps = new ArrayList<>();
    for (GPS fix : harness.store.getGpsPoints(0, Long.MAX_VALUE)) {
      timestamps.add(fix.timestamp);
    }
    return timestamps;
  }

  @Test
  public void cleanerRemovesUploadedPointsButKeepsNewOnesAndTheOpenPartialTrip() throws Exception {
    harness.store.getClientSnapshot();
    SdkHarness.syncClock();
    storeFix(harness.store, start);
    storeFix(harness.store, start + 120_000);
    // A drive began between the two fixes and is still open: its partial trip is stored.
    harness.tripManager.startDrive("track-1", start + 60_000);
    harness.uploader.uploadNow();
    // An empty task is submitted and awaited after the upload, so work queued before it on the
    // executor has run before the next fix is stored.
    harness.executor.submit(() -> {}).get();
    storeFix(harness.store, start + 180_000);

    new DatabaseCleaner(harness.store).run();
    // The fix at start was uploaded and precedes the drive, so it is removed. The fix at start +
    // 120000 was uploaded but lies inside the open drive begun at start + 60000, so it stays. The
    // fix at start + 180000 was never uploaded, so it stays.
    assertEquals(Arrays.asList(start + 120_000, start + 180_000), storedFixes());
  }

  @Test
  public void lameDuckUploadsAnotherDriversDatabaseThenDeletesIt() throws Exception {
    DataPointStore other = new DataPointStore(harness.app, harness.executor, "otherdriver1");
    Driver driver = new Driver();
    driver.timestamp = start;
    driver.applicationId = "app-0";
    driver.userId = "driver-0";
    other.queuePoint(driver);
    storeFix(other, start + 60_000);
    storeFix(other, start + 120_000);
    other.getClientSnapshot();
    SdkHarness.syncClock();
    other.shutdown();

    SdkKey key = new SdkKey();
    key.queueName = LocalServers.QUEUE;
    // The manager starts its work from the constructor on the fast executor; the object itself is
    // not kept.
    new LameDuckManager(harness.app, key, fast, "otherdriver1", new BasicAWSCredentials("t", "t"));
    // Polls for up to 100 × 100 ms, about ten seconds, for the other driver's database to
    // disappear.
    for (int i = 0; i < 100
        && Arrays.asList(harness.app.databaseList()).contains("com.gallevo.sdk.db.otherdriver1"); i++) {
      Thread.sleep(100);
    }
    assertFalse(Arrays.asList(harness.app.databaseList()).contains("com.gallevo.sdk.db.otherdriver1"));

    List<Object> fixes = new ArrayList<>();
    for (DataPointMessage message : LocalServers.messages(sqs)) {
      // Only GPS messages are checked. Each must carry the user id from the queued Driver point,
      // and together they must hold exactly the two stored fixes, in order.
      if (message.type == ZDRDataType.GPS) {
        assertEquals("driver-0", message.userId);
        for (Map<String, Object> fix : LocalServers.points(Arrays.asList(message)).get(message.type)) {
          fixes.add(fix.get("timestamp"));
        }
      }
    }
    assertEquals(Arrays.asList(start + 60_000, start + 120_000), fixes);
  }
}
