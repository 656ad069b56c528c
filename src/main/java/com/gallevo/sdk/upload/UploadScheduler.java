/*
 * Runs upload cycles that push each enabled data type's stored points to SQS, starting past a
 * per-type watermark kept in the client snapshot. The constructor starts a recurring fixed-delay
 * cycle, and uploadNow queues an extra forced one; both call runUploadCycle, which is synchronized
 * so two cycles on one scheduler never overlap. A cycle checks the network, walks the mapped data
 * types fetching, uploading and advancing watermarks, then saves the snapshot and may upload it.
 * AccidentUploadTask separately sends one accident summary with its events and trail.
 */
package com.gallevo.sdk.upload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.DataBundle;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripPayload;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.utilities.ClockUtils;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.TripUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules periodic upload cycles of stored data points.
 */
public final class UploadScheduler {

    public Context context;
    public ScheduledExecutorService executorService;
    private String userTag;
    DataPointStore database;

    SqsUploader uploader;

    private ScheduledFuture<?> cycleFuture;

    private final class UploadCycleTask implements Runnable {

        private boolean manual;

        public UploadCycleTask(boolean manual) {
            this.manual = manual;
        }

        @Override
        public final void run() {
            runUploadCycle(manual);
        }
    }

    /**
     * Runnable to take care of uploading the accident information to the server.
     */
    public final class AccidentUploadTask implements Runnable {

        private Trip trip;
        private long endTimestamp;

        public AccidentUploadTask(Trip trip, long endTimestamp) {
            this.trip = trip;
            this.endTimestamp = endTimestamp;
        }

        @Override
        public final void run() {
            long timestamp = this.endTimestamp;

            AccidentSummary accident = new AccidentSummary();
            accident.timestamp = timestamp;
            accident.trip = trip;
            // The accident window runs from the trip's start timestamp to endTimestamp, and both
            // the events and the trail are read for that same range.
            accident.events = database.getEvents(trip.timestamp, timestamp);
            accident.tripTrail = TripUtils.getTripTrail(database, trip.timestamp, timestamp);
            List<AccidentSummary> accidents = new ArrayList<AccidentSummary>();
            accidents.add(accident);

            int maxTries = 3;
            // There are up to three attempts, and any positive return counts as sent. A -1 from a
            // failure leads to another try, and after the third failure no further action is
            // taken.
            for (int i = 0; i < maxTries; ++i) {
                long lastSavedMillis = UploadScheduler.this.uploader.uploadBatches(accidents);
                if (lastSavedMillis > 0) {
                    break;
                }
            }
        }
    }

    /**
     * @param context Application context.
     * @param uploader The SQS uploader which receives the data.
     * @param executorService Handles the scheduling of the upload cycles.
     * @param userTag Identifier of the user, used in log messages.
     * @param database Store the data points are read from.
     */
    public UploadScheduler(
        Context context,
        SqsUploader uploader,
        ScheduledExecutorService executorService,
        String userTag,
        DataPointStore database) {

        this.context = context;
        this.uploader = uploader;
        this.executorService = executorService;
        this.userTag = userTag;
        this.database = database;

        SdkPreferences preferences = SdkPreferences.from(this.context);
        TripPayload sdkConfig = preferences.getSdkConfig();

        DataBundle uploadSettings = sdkConfig.getDataBundle();

        // The first cycle starts one second after construction, and each later one starts
        // uploadIntervalMinutes after the previous one finished; 15 minutes gives a 900-second
        // delay. The interval is read only here, so later config changes do not reschedule.
        this.cycleFuture = this.executorService.scheduleWithFixedDelay(
                new UploadCycleTask(false), 1, uploadSettings.uploadIntervalMinutes * 60, TimeUnit.SECONDS);
    }

    /**
     * Schedule an upload cycle as soon as possible on top of the
     * recurring cycles.
     */
    public final void uploadNow() {
        if (!this.executorService.isShutdown()) {
            this.executorService.schedule(new UploadCycleTask(true),
                    0, TimeUnit.SECONDS);
        }
    }

    /**
     * Cancels the recurring cycles.
     */
    public final void cancelCycles() {
        if (this.cycleFuture != null) {
            // Passing false lets a cycle that is already running finish, and clearing the field
            // makes a second cancel a no-op; uploadNow still works afterwards.
            this.cycleFuture.cancel(false);
            this.cycleFuture = null;
        }
    }

    final synchronized void runUploadCycle(boolean forced) {
        SdkPreferences preferences = SdkPreferences.from(this.context);
        TripPayload sdkConfig = preferences.getSdkConfig();
        DataBundle uploadSettings = sdkConfig.getDataBundle();
        NetworkInfo activeNetworkInfo =
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
        boolean shouldUpload;
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            Logger.log("Network not connected");
            shouldUpload = false;

        } else if (!forced) {
            // The active network must be Wifi; a Wifi radio that is on but joined to no network
            // does not count.
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Logger.log("Wifi connected");
                shouldUpload = true;
            } else {
                Logger.log("Network connected but no Wifi");
                // Without Wifi, optionally upload only when a trip is waiting.
                if (uploadSettings.cellularUploadNeedsTrip) {
                    ClientSnapshot snapshot = this.database.getClientSnapshot();
                    // A limit of 1 is enough because only whether any valid trip exists between
                    // the trip watermark and now matters.
                    List<Trip> uploadableTrips = this.database
                        .getValidTrips(snapshot.tripWatermark + 1, (new Date()).getTime(), 1);
                    shouldUpload = !uploadableTrips.isEmpty();

                } else {
                    shouldUpload = true;
                }
            }

        } else {
            shouldUpload = true;
        }

        if (shouldUpload) {
            long bytesSentBefore = this.uploader.bytesSent;

            ClientSnapshot snapshot = this.database.getClientSnapshot();

            // The cycle stops after three failed uploads.
            int failureCount = 0;
            // The failure count is shared by all types rather than reset per type, and the one
            // snapshot loaded above is updated in place for the whole cycle.
            DataPointFetcher fetcher = new DataPointFetcher(this.database, sdkConfig);
            Set<ZDRDataType> uploadableTypes = new HashSet<ZDRDataType>();
            for (ZDRDataType type: uploadSettings.uploadTypes) {
                uploadableTypes.add(type);
            }

            for (ZDRDataType dataType: DataTypeMapper.getZdrDataTypes()) {
                // ClientSnapshot is skipped here because the snapshot itself is uploaded once
                // after the loop, when its watermarks are final.
                if (dataType == ZDRDataType.ClientSnapshot) {
                    continue;
                }

                if (Thread.interrupted()) {
                    break;
                }

                long currentTimestampMs = (new Date()).getTime();
                // Types not enabled in uploadTypes are skipped unless a debug_timestamp preference
                // is set, in which case they are uploaded up to that timestamp instead of now. The
                // parsed value is kept in the debugTimestamp field and is parsed only while that
                // field is null.
                if (!uploadableTypes.contains(dataType)) {
                    SdkPreferences debugPreferences = SdkPreferences.from(this.context);
                    Long debugTimestamp;
                    if (debugPreferences.debugTimestamp == null) {
                        String value = debugPreferences.get("debug_timestamp");
                        if (value == null) {
                            debugTimestamp = null;
                        } else {
                            debugPreferences.debugTimestamp = Long.valueOf(value);
                            debugTimestamp = debugPreferences.debugTimestamp;
                        }
                    } else {
                        debugTimestamp = debugPreferences.debugTimestamp;
                    }
                    if (debugTimestamp != null) {
                        currentTimestampMs = debugTimestamp;
                    } else {
                        continue;
                    }
                }

                // Batch upload this type.
                while (failureCount < 3) {
                    // The watermark is re-read on each pass, so after a success the next fetch
                    // starts just past the newly stored value, and after a failure the same range
                    // is fetched again.
                    long lastProcessedTimestamp = snapshot.getUploadWatermark(dataType);
                    // Each pass reads at most 10000 points, so a type with more waiting is drained
                    // over several passes; 25000 points take three passes if every upload
                    // succeeds.
                    List<? extends DataPoint> dataPoints = fetcher.fetchDataPoints(
                            dataType, lastProcessedTimestamp + 1, currentTimestampMs, 10000);

                    if (dataPoints.isEmpty()) {
                        break;
                    }

                    long maxSavedTimestamp = dataPoints.get(dataPoints.size() - 1).timestamp;
                    // The newest fetched timestamp is recorded before the upload, so it reflects
                    // what was read even when the upload fails.
                    snapshot.setMaxSavedTimestamp(dataType, maxSavedTimestamp);

                    long lastSavedMillis = this.uploader.uploadBatches(dataPoints);
                    // Zero or -1 counts as a failure. A partial upload returns a positive
                    // timestamp, so it still advances the watermark, and the rest is fetched on
                    // the next pass.
                    if (lastSavedMillis <= 0) {
                        ++failureCount;
                        continue;
                    }

                    snapshot.setUploadWatermark(dataType, lastSavedMillis);
                    snapshot.timestamp = ClockUtils.getTimestamp();
                    // Saving after each successful batch keeps the progress if the cycle later
                    // stops on failures or an interrupt.
                    this.database.saveClientSnapshot(snapshot);
                    this.database.flushIfDue(true);
                    Logger.log("Updated watermarks for " + this.userTag +
                        " for type: " + dataType.name() +
                        " till timestamp " + lastSavedMillis);
                }

                if (failureCount >= 3) {
                    break;
                }
            }

            snapshot.timestamp = ClockUtils.getTimestamp();

            // The snapshot is uploaded only when its type is enabled, fewer than three failures
            // occurred and no interrupt is pending. Its upload result is ignored, and it is saved
            // locally either way.
            if (uploadableTypes.contains(ZDRDataType.ClientSnapshot) &&
                    failureCount < 3 && !Thread.interrupted()) {
                this.uploader.uploadBatches(Arrays.asList(snapshot));
            }
            this.database.saveClientSnapshot(snapshot);
            this.database.flushIfDue(true);

            Logger.log(
                "Uploaded bytes in this cycle: %d",
                this.uploader.bytesSent - bytesSentBefore);
        }
    }
}
