/*
 * Speed tracker that also keeps recent GPS fixes in a time-window queue. addGps stores each fix
 * and then passes it to the parent under the same lock, so getRecentPoints sees a consistent set.
 */
package com.gallevo.sdk.drive;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.SpeedTracker;
import com.gallevo.sdk.utilities.TimeWindowQueue;

import java.util.List;

final class GpsTracker extends SpeedTracker {

    private TimeWindowQueue<GPS> gpsPoints = new TimeWindowQueue<GPS>(300, GPS.class);

    GpsTracker(final long startTimestamp) {
        super(startTimestamp, 5);
    }

    @Override
    public final synchronized void addGps(final GPS gps) {
        gpsPoints.add(gps);
        super.addGps(gps);
    }

    final synchronized List<GPS> getRecentPoints() {
        return gpsPoints.getPoints();
    }
}
