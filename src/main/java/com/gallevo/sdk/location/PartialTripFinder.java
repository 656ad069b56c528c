package com.gallevo.sdk.location;

import android.content.Context;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PartialTripFinder {
    public interface TripListener {
        void onNoPartialTrip();
        void onStalePartialTrip();
        void onPartialTrip(PartialTrip trip);
    }

    final DataPointStore store;
    final long cutoffTimestamp;
    final Context context;

    public PartialTripFinder(DataPointStore store, long cutoffTimestamp, Context context) {
        this.store = store;
        this.cutoffTimestamp = cutoffTimestamp;
        this.context = context;
    }

    /**
     * Returns the first result of a descending query, or null if there is none.
     */
    public final PartialTrip findPartialTrip() {
        PartialTrip partialTrip = null;
        List<PartialTrip> partialTrips = store.queryDataPoints(
                PartialTrip.class, 0, cutoffTimestamp - 1, 1, DataPointStore.SortOrder.DESC);
        if (!partialTrips.isEmpty()) {
            partialTrip = partialTrips.get(0);
        }

        if (partialTrip != null) {
            // Check for recently ended trips.
            List<?> tripList = store.getTrips(partialTrip.timestamp, new Date().getTime(), 1);
            if (!tripList.isEmpty()) {
                Logger.debug("Partial trips are old. Ignoring them");
                // A recently ended trip is found. Don't return partial trip.
                partialTrip = null;
            }
        }

        return partialTrip;
    }

    /**
     * With lastPointOnly, returns the last point in the range, or null if the range is empty.
     * Otherwise returns the last point that is accurate, moving and plausibly fast, or null if
     * none qualifies.
     */
    final GPS findBestGps(long rangeStart, long rangeEnd, boolean lastPointOnly) {
        ArrayList<GPS> points = store.getGpsPoints(rangeStart, rangeEnd);
        GPS location = null;
        if (lastPointOnly) {
            location = !points.isEmpty() ? points.get(points.size() - 1) : null;
        } else {
            // Last accurate point with a plausible speed
            GPS previous = null;
            for (int i = 0; i < points.size(); i++) {
                GPS point = points.get(i);
                // We skip any low accuracy location data.
                if (point.horizontalAccuracy <= 30) {
                    double speed = point.rawSpeed;
                    // A negative speed is estimated from the previous accepted point. The first
                    // accurate point has no previous, keeps its negative speed and cannot be
                    // chosen.
                    if (speed < 0.0 && previous != null) {
                        speed = previous.estimatedAverageSpeedFrom(point);
                    }

                    // Skip points with an implausibly high speed.
                    if (speed > 100.0) {
                        continue;
                    }

                    // Slower points still become previous but keep the earlier choice.
                    if (speed >= 2.2351999282836914) {
                        location = point;
                    }
                    previous = point;
                }
            }
        }
        return location;
    }
}
