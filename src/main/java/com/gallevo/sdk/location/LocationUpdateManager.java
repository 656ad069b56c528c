/*
 * Receives fused location fixes for a caller-supplied LocationRequest once the base class
 * connects. Each fix is converted into a GPS data point and handed to the DataPointStore. The base
 * class's connect and stop paths call requestUpdates and removeUpdates. onLocationChanged stamps
 * each fix with wall-clock time and copies only the optional fields the fix carries.
 */
package com.gallevo.sdk.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.utilities.AndroidVersion;
import com.gallevo.sdk.utilities.ClockUtils;
import com.gallevo.sdk.utilities.GooglePlayHelper;
import com.gallevo.sdk.utilities.Logger;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Shim that receives location updates from the underlying platform & routes them to the data pipeline.
 */
public final class LocationUpdateManager
        extends BaseLocationManager
        implements com.google.android.gms.location.LocationListener {

    private LocationRequest request;
    private DataPointStore store;

    public LocationUpdateManager(Context context,
                                 ScheduledExecutorService executorService,
                                 DataPointStore store,
                                 LocationRequest request) {
        super(context, executorService);
        this.store = store;
        this.request = request;
    }

    @Override
    public final void requestUpdates() {
        Logger.debug("Location request interval " + this.request.getInterval() +
                ", fastest " + this.request.getFastestInterval() +
                " power=" + this.request.getPriority());

        GooglePlayHelper.logOnFailure(LocationServices.FusedLocationApi
                .requestLocationUpdates(client, request, this),
                "LocationUpdateManager:requestLocationUpdates");
    }

    @Override
    public final void removeUpdates() {
        GooglePlayHelper.logOnFailure(LocationServices.FusedLocationApi
                .removeLocationUpdates(client, this),
                "LocationUpdateManager:removeLocationUpdates");
        Logger.debug("Stopped location updates");
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Drops fixes that arrive after stop has cleared connected.
        if (connected) {
            long timestamp;
            // From API 17 up, the fix's elapsed-realtime nanoseconds are turned into milliseconds
            // (5,000,000,000 ns becomes 5000 ms) and mapped to wall-clock time, so the timestamp
            // reflects when the fix was taken; older devices fall back to the time the fix
            // arrived.
            if (AndroidVersion.isAtLeastJellyBeanMr1()){
                timestamp = ClockUtils.toWallClock(location.getElapsedRealtimeNanos() / 1000000);
            } else {
                timestamp = ClockUtils.getTimestamp();
            }

            GPS.Builder gpsBuilder = new GPS.Builder();
            gpsBuilder.timestamp = timestamp;
            // The int casts truncate toward zero, so an altitude of 12.9 m becomes 12.
            gpsBuilder.altitude = (int) location.getAltitude();
            gpsBuilder.latitude = location.getLatitude();
            gpsBuilder.longitude = location.getLongitude();
            // Bearing, accuracy and speed are set only when the fix has them; otherwise the
            // builder keeps its default values.
            if (location.hasBearing()) {
                gpsBuilder.course = (int) location.getBearing();
            }
            if (location.hasAccuracy()) {
                gpsBuilder.horizontalAccuracy = (int) location.getAccuracy();
            }
            if (location.hasSpeed()) {
                gpsBuilder.rawSpeed = location.getSpeed();
            }
            store.storeGps(gpsBuilder.build(), true);

            Logger.verbose(location.toString());
        }
    }
}
