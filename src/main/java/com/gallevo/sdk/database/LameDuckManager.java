/*
 * Runs an upload scheduler over a driver's separate database, but only if a Driver record is found
 * in it. A fixed-delay task checks whether every configured data type has been uploaded up to now.
 * Once that holds, it stops the store's cleanup task and the upload cycles, closes the store,
 * deletes the database file and cancels its own schedule. The stop steps must come before close,
 * so that nothing touches a closed store.
 */
package com.gallevo.sdk.database;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataBundle;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.SdkKey;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.upload.DataPointFetcher;
import com.gallevo.sdk.upload.SqsUploader;
import com.gallevo.sdk.upload.UploadScheduler;
import com.gallevo.sdk.utilities.Logger;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps uploading the data left in a previous driver's database and deletes
 * that database once nothing is left to upload.
 */
public final class LameDuckManager {
  DataPointStore dataStore;
  UploadScheduler uploader;
  String driverId;
  Context context;
  ScheduledFuture<?> cleanupFuture;

  public LameDuckManager(Context context, SdkKey sdkKey, ScheduledExecutorService executor,
      String driverId, AWSCredentials credentials) {
    this.context = context;
    this.dataStore = new DataPointStore(context, executor, driverId);
    this.driverId = driverId;
    Logger.log("Started lameduck datastore for " + driverId);
    List<Driver> drivers = this.dataStore
        .getDataPoints(Driver.class, 0, new Date().getTime(), 1);
    // With no Driver record, uploader and cleanupFuture stay null and no periodic task is
    // scheduled.
    if (drivers.isEmpty()) { // there is no driver data stored
      return;
    }
    Driver driver = drivers.get(0);

    final SqsUploader sqsUploader =
        new SqsUploader(driver.applicationId, this.driverId, driver.userId, sdkKey.queueName,
            credentials);
    this.uploader =
        new UploadScheduler(this.context, sqsUploader, executor, this.driverId, this.dataStore);

    SdkPreferences preferences = SdkPreferences.from(this.context);
    DataBundle dataBundle = preferences.getSdkConfig().getDataBundle();
    // The first check runs after one minute, then intervalMinutes after each previous run
    // finishes.
    cleanupFuture =
        executor.scheduleWithFixedDelay(new LameDuckCleanupTask(preferences), 1,
            dataBundle.intervalMinutes, TimeUnit.MINUTES);
  }

  private final class LameDuckCleanupTask implements Runnable {

    private SdkPreferences preferences;

    public LameDuckCleanupTask(final SdkPreferences preferences) {
      this.preferences = preferences;
    }

    @Override
    public final void run() {
      final ClientSnapshot clientSnapshot = dataStore.getClientSnapshot();
      final long currentTime = new Date().getTime();
      DataBundle dataBundle = preferences.getSdkConfig().getDataBundle();
      final DataPointFetcher dataPointFetcher =
          new DataPointFetcher(dataStore, preferences.getSdkConfig());

      boolean isAllDataUploaded = true;
      // Fetching one point newer than the type's watermark is enough to tell that data is still
      // pending; the first hit stops the scan and the task retries on its next run.
      for (ZDRDataType dataType : dataBundle.dataTypes) {
        long uploadWatermark = clientSnapshot.getUploadWatermark(dataType);
        List<?> dataPoints =
            dataPointFetcher.fetchDataPoints(dataType, uploadWatermark + 1, currentTime, 1);
        if (!dataPoints.isEmpty()) {
          isAllDataUploaded = false;
          break;
        }
      }

      if (!isAllDataUploaded) {
        return;
      }
      // The store's own periodic task is cancelled before close, without interrupting a run in
      // progress.
      if (dataStore.cleanupTask != null) {
        dataStore.cleanupTask.cancel(false);
        dataStore.cleanupTask = null;
      }
      uploader.cancelCycles();

      // The path is read before close so it can still be logged afterwards.
      final String path = dataStore.database.getPath();
      dataStore.close();

      Logger.log("Deleting DB: " + path);
      // The file name is derived from driverId in the same way DataPointStore names its database.
      if (!LameDuckManager.this.context
          .deleteDatabase(DataPointStore.qualifyDbName(LameDuckManager.this.driverId))) {
        // Created but not thrown
        new RuntimeException(
            "Could not delete lame-duck DB: " + path + " driverId: " + LameDuckManager.this.driverId);
      }
      // Ends this periodic task for good once the database is gone.
      cleanupFuture.cancel(true);
    }
  }
}
