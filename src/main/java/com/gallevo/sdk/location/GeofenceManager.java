/*
 * Keeps a single exit-only circular geofence of 2000 m around the device's recent position, so
 * that leaving the area starts UserActivityService. Once the base class connects, requestUpdates
 * seeds the fence from the last known location and asks for up to three balanced-power fixes
 * within one minute; each fix accurate to 100 m or better replaces the fence. removeUpdates runs
 * when the base class stops and cancels those fixes and the fence. Each Play Services result goes
 * to GooglePlayHelper.logOnFailure.
 */
package com.gallevo.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.data.Geofence;
import com.gallevo.sdk.services.UserActivityService;
import com.gallevo.sdk.utilities.GooglePlayHelper;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GeofenceManager extends BaseLocationManager
        implements com.google.android.gms.location.LocationListener {
    /**
     * Kept here because the base class's context is private; addGeofence needs it to build the
     * PendingIntent.
     */
    private Context context;

    /**
     * The fence currently registered, or null; its id is what removeGeofence removes.
     */
    private Geofence geofence = null;

    public GeofenceManager(Context context, ScheduledExecutorService executorService) {
        super(context, executorService);
        this.context = context;
    }

    public final synchronized void startGeofenceUpdates() {
        // Use the last known location to set the initial geofence
        Location initialLocation = LocationServices.FusedLocationApi.getLastLocation(client);
        if (initialLocation != null) {
            addGeofence(initialLocation);
        }

        // Request a few location updates to place the geofence.
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The request ends after one minute or three updates, whichever comes first, so the fence
        // is only refined briefly after each connect.
        request.setExpirationDuration(TimeUnit.MINUTES.toMillis(1));
        request.setNumUpdates(3);

        GooglePlayHelper.logOnFailure(
            LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this),
            "GeofenceManager.requestLocationUpdates");
        Logger.debug("Started Geofence updates.");
        Logger.debug("Getting location for geofence");
    }

    @Override
    public final synchronized void requestUpdates() {
        startGeofenceUpdates();
    }

    @Override
    public final synchronized void removeUpdates() {
        GooglePlayHelper.logOnFailure(
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this),
            "GeofenceManager.removeLocationUpdates");
        removeGeofence();
        Logger.debug("Stopped geofence updates");
    }

    @Override
    public final synchronized void onLocationChanged(Location location) {
        // Fixes arriving after stop has cleared connected are ignored.
        if (connected) {
            // Accuracy is in meters: a fix at 150 m is rejected, while one at 80 m moves the
            // fence.
            if (location.getAccuracy() > 100) {
                // Location is too imprecise to be used for generating a geofence
                RuntimeException ex = new IllegalStateException(
                        "Location accuracy is too large for a geofence - " + location.getAccuracy());
                return;
            }
            addGeofence(location);
        }
    }

    /**
     * Builds a geofence based on the given location.
     */
    private void addGeofence(Location location) {
        // Radius in meters, cast to float for the Play Services region.
        final double driveRadius = 2000.0;

        Geofence geofence = new Geofence();
        geofence.centerLatitude = location.getLatitude();
        geofence.centerLongitude = location.getLongitude();
        geofence.radius = driveRadius;

        Logger.debug("Setting geofence at " + location.getLatitude() + ", " + location.getLongitude()
                + " with radius " + geofence.radius);

        // Fixed id, so every fence uses the same request id and a new one stands in for the old.
        geofence.id = "com.gallevo.sdk.Geofence";

        // The old fence is removed first so only one stays registered; removeGeofence acts only
        // while connected is true.
        if (this.geofence != null) {
            removeGeofence();
        }

        com.google.android.gms.location.Geofence fenceRequest =
                new com.google.android.gms.location.Geofence.Builder()
                .setCircularRegion(geofence.centerLatitude, geofence.centerLongitude,
                        (float) geofence.radius)
                .setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(-1)
                .setRequestId(geofence.id)
                .build();

        Logger.debug(
            "Creating geofence at " + geofence.centerLatitude + "," + geofence.centerLongitude +
            ", radius = " + geofence.radius);
        List<com.google.android.gms.location.Geofence> geofenceList =
                new ArrayList<com.google.android.gms.location.Geofence>();
        geofenceList.add(fenceRequest);

        Intent intent = new Intent(context, UserActivityService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // transitions always go to UserActivityService.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        GooglePlayHelper.logOnFailure(
            LocationServices.GeofencingApi.addGeofences(client, geofenceList, pendingIntent),
            "GeofenceManager.addGeofences");
        // Recorded as soon as the add request is issued, whatever its later result.
        this.geofence = geofence;
    }


    /**
     * Removes the currently registered geofence.
     */
    private void removeGeofence() {
        // Removal needs a connected client; while disconnected the reference is kept.
        if (geofence != null && connected) {
            List<String> removeList = new ArrayList<String>();
            removeList.add(geofence.id);
            GooglePlayHelper.logOnFailure(
                LocationServices.GeofencingApi.removeGeofences(client, removeList),
                "GeofenceManager.removeGeofences");
            geofence = null;
        }
    }

    /**
     * Synchronized so callers see the fence most recently set by location callbacks.
     */
    public final synchronized Geofence getGeofence() {
        return geofence;
    }
}
