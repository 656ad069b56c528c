/*
 * Deletes aged rows from the data store in one pass when run. It first walks the valid trips to
 * find where 30 hours of drive time is reached, then reads the client snapshot, any partial trip
 * and the TripSummary upload watermark to derive cutoffs. Trips are deleted up to the earlier of
 * the drive-time cutoff and the three-day retention limit. Every other data type is deleted up to
 * its own cutoff. Except for ClientSnapshot, each type is also deleted inside the gaps between old
 * trips that buildTimeRanges produces.
 */
package com.gallevo.sdk.database;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Removes old data from the database. Keeps the trips that cover roughly
 * 30 hours of drive time; other data types are removed up to the cutoffs
 * computed from those trips, the upload watermarks and any partial trip.
 */
final class DatabaseCleaner implements Runnable {
  private DataPointStore dataStore;

  /** time around each trip for which the data would be kept */
  final static long boundaryMillis = TimeUnit.MINUTES.toMillis(10);

  /** maximum time to retain data for */
  private final static long retentionMillis = TimeUnit.DAYS.toMillis(3);

  public DatabaseCleaner(DataPointStore dataStore) {
    this.dataStore = dataStore;
  }

  @Override public final void run() {
    final long currentTimeInMillis = System.currentTimeMillis();

    // Keep trips that are within ~30 hours of drive time
    final ArrayList<Trip> recentTrips =
        this.dataStore.getValidTrips(0, currentTimeInMillis, -1 /* limit */);

    // The for loop below finds the 30 hours of drive time
    int totalDriveTime = 0;
    // Stays 0 when the trips' summed driveTime never exceeds 30 * 3600, so nothing is deleted on
    // drive-time grounds alone.
    long cutoffTripTimestamp = 0;
    // Walks from the last list entry backwards, summing driveTime until the limit is crossed.
    for (int i = recentTrips.size() - 1; i >= 0; i--) {
      totalDriveTime += recentTrips.get(i).driveTime;
      if (totalDriveTime > 30 * 3600) {
        // The trip whose drive time crosses the limit ends one millisecond after this cutoff.
        cutoffTripTimestamp = recentTrips.get(i).timestampEnd - 1;
        break;
      }
    }

    final ClientSnapshot clientSnapshot = this.dataStore.getClientSnapshot();
    final List<PartialTrip> partialTrips =
        this.dataStore.getDataPoints(PartialTrip.class, 0, System.currentTimeMillis(), -1);

    // -1 marks "no partial trip"; every later use checks for this value before applying it.
    long partialTripCutoffTimestamp = -1;
    if (!partialTrips.isEmpty()) {
      if (partialTrips.size() > 1) {
        Logger.log(partialTrips.size() + " partial trips found. Expected only one");
      }
      // With several partial trips, only the last entry sets the cutoff, one millisecond before
      // its start.
      PartialTrip partialTrip = partialTrips.get(partialTrips.size() - 1);
      partialTripCutoffTimestamp = partialTrip.timestamp - 1;
    }

    ArrayList<Class<? extends DataPoint>> dataPointTypes = DataTypeMapper.getDataPointClasses();
    final long tripSummaryUploadTimestamp =
        clientSnapshot.getUploadWatermark(DataTypeMapper.toZdrDataType(TripSummary.class));

    long cutoffTripTimestampForTripSummaryDataTypes = 0;
    // A zero watermark means no TripSummary upload is recorded, so the TripSummary cutoff stays 0.
    if (tripSummaryUploadTimestamp != 0) {
      // Descending order with a limit of 1 gives the latest trip in [0, watermark]. Its end
      // becomes the cutoff, or the watermark itself if no trip matches.
      final List<Trip> trips =
          this.dataStore.queryDataPoints(Trip.class, 0, tripSummaryUploadTimestamp, 1,
              DataPointStore.SortOrder.DESC);
      if (!trips.isEmpty()) {
        cutoffTripTimestampForTripSummaryDataTypes = trips.get(0).timestampEnd;
      } else {
        cutoffTripTimestampForTripSummaryDataTypes = tripSummaryUploadTimestamp;
      }
    }

    long cutoff = currentTimeInMillis - retentionMillis;
    Logger.log("database cleanup " + Trip.class.toString() + ": "
        + Math.min(cutoffTripTimestamp, cutoff));
    // Trips are kept if they are either within the drive-time window or younger than three days.
    this.dataStore.deleteDataPoints(Trip.class, 0, Math.min(cutoffTripTimestamp, cutoff), 2000);
    // The gap ranges are computed once and reused for every non-Trip type in the loop below.
    List<TimeRange> timeRanges =
        buildTimeRanges(recentTrips, partialTripCutoffTimestamp, currentTimeInMillis);

    for (Class<? extends DataPoint> dataPointType : dataPointTypes) {
      if (dataPointType != Trip.class) {
        long cutoffTimestamp = cutoffTripTimestamp;
        if (dataPointType == ClientSnapshot.class) {
          // Deletes every snapshot older than the one just loaded.
          cutoffTimestamp = clientSnapshot.timestamp - 1;
        } else if (TripSummary.isPartOfTripSummary(dataPointType)) {
          // Types belonging to a trip summary may be cleared up to the end of the last trip
          // covered by the TripSummary upload, if that is later than the drive-time cutoff.
          cutoffTimestamp =
              Math.max(cutoffTripTimestampForTripSummaryDataTypes, cutoffTripTimestamp);
        } else if (DataTypeMapper.toZdrDataType(dataPointType) != null) {
          // Types with an upload mapping may be cleared up to their upload watermark, so
          // already-uploaded data can go even inside the drive-time window.
          cutoffTimestamp = Math.max(cutoffTimestamp,
              clientSnapshot.getUploadWatermark(DataTypeMapper.toZdrDataType(dataPointType)));
        }
        if (partialTripCutoffTimestamp != -1) {
          // Data from the partial trip onward is always kept, whatever the other cutoffs allow.
          cutoffTimestamp = Math.min(cutoffTimestamp, partialTripCutoffTimestamp);
        }

        Logger.log("database cleanup " + dataPointType + ":  " + cutoffTimestamp + " : ");
        this.dataStore.deleteDataPoints(dataPointType, 0, cutoffTimestamp, 2000);
        // Snapshots skip the gap deletions below.
        if (dataPointType == ClientSnapshot.class) {
          continue;
        }

        for (TimeRange range : timeRanges) {
          this.dataStore.deleteDataPoints(dataPointType, range.start, range.end, 2000);
        }
      }
    }
  }

  /**
   * Value type for a [start, end] span. Equality and hash use both fields; the hash mixes each
   * long as Long.hashCode does.
   */
  static final class TimeRange {
    long start;
    long end;

    @Override public final boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      TimeRange range = (TimeRange) o;

      if (this.start != range.start) {
        return false;
      }
      return this.end == range.end;
    }

    @Override public final int hashCode() {
      int result = (int) (this.start ^ (this.start >>> 32));
      result = 31 * result + (int) (this.end ^ (this.end >>> 32));
      return result;
    }

    @Override public final String toString() {
      return "Range{" + "start=" + this.start + ", end=" + this.end + '}';
    }
  }

  /**
   * Builds the gaps between trips that started before the retention window, each padded by
   * boundaryMillis. Example with 10-minute padding: trip A runs 100–150 min and trip B runs
   * 300–320 min. A yields [0, 90], and start moves to 160. B yields [160, 290], and start moves to
   * 330. The tail becomes [330, end] if end > 330.
   */
  private static List<TimeRange> buildTimeRanges(final ArrayList<Trip> validTrips,
      final long cutoffTimestamp, final long currentTimeInMillis) {
    List<TimeRange> ranges = new ArrayList<>(0);
    TimeRange range = new TimeRange();

    final long minimumRetentionTimestamp = currentTimeInMillis - retentionMillis;
    for (Trip trip : validTrips) {
      if (trip.timestamp >= minimumRetentionTimestamp) {
        // the remaining trips are inside the retention window
        break;
      }
      final long end = trip.timestamp - boundaryMillis;
      // Skips a range that would be empty or inverted, such as when trips overlap or sit within 20
      // minutes of each other.
      if (range.start < end) {
        range.end = end;
        ranges.add(range);
        range = new TimeRange();
      }
      // Takes the trip's start time if its recorded end is earlier than the start.
      final long tripEndTimestamp = trip.timestampEnd < trip.timestamp
          ? trip.timestamp
          : trip.timestampEnd;
      range.start = tripEndTimestamp + boundaryMillis;
    }

    // The final range stops at the retention window, or earlier at the partial-trip cutoff when
    // one exists.
    long end = minimumRetentionTimestamp;
    if (cutoffTimestamp != -1) {
      end = Math.min(minimumRetentionTimestamp, cutoffTimestamp);
    }
    if (end > range.start) {
      range.end = end;
      ranges.add(range);
    }
    return ranges;
  }
}
