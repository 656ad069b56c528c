/*
 * Shared connection lifecycle for Play Services location clients. start records that updates are
 * wanted and, once fine-location permission is held, builds and connects a GoogleApiClient,
 * broadcasting the permission state locally on each attempt. onConnected then calls the subclass's
 * requestUpdates. stop removes updates, disconnects and clears the client. On connection failure
 * the client is torn down and a retry is scheduled 60 seconds later on the shared executor,
 * reconnecting only if start is still in effect. Entry points and callbacks synchronize on the
 * instance, so they serialize access to client, connected and started.
 */
package com.gallevo.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.utilities.AndroidVersion;
import com.gallevo.sdk.utilities.Logger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Common logic and plumbing for location producing classes
 */
public abstract class BaseLocationManager
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    private ScheduledExecutorService executorService;

    protected GoogleApiClient client;
    /**
     * Becomes true only after onConnected has requested updates; subclasses check it before acting
     * on location callbacks.
     */
    protected boolean connected = false;
    /**
     * Records the caller's wish to run, separately from whether a client exists, so a retry
     * scheduled before stop does nothing.
     */
    private boolean started = false;

    public BaseLocationManager(Context context, ScheduledExecutorService executorService) {
        this.context = context;
        this.executorService = executorService;
    }

    /**
     * Start location updates
     */
    public final synchronized void start() {
        started = true;
        doStart();
    }

    private void doStart() {
        // A non-null client means a connection is pending or up, so repeated start calls create no
        // second client.
        if (client == null) {
            boolean permGranted = AndroidVersion.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            Intent intent = new Intent("kLocationPermissionChanged");
            intent.putExtra("kLocationPermissionState", permGranted);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // Without permission no client is built, but started stays true, so a later start or
            // resumeIfStarted checks again.
            if (permGranted) {
                client = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                client.connect();
                Logger.debug("Connecting for Location Updates.");
            }
        }
    }

    /**
     * Stop location updates
     */
    public final synchronized void stop() {
        started = false;
        doStop();
    }

    private void doStop() {
        if (client != null) {
            // Updates can only be removed over a connected client; a still-pending client is just
            // disconnected.
            if (client.isConnected()) {
                removeUpdates();
            }
            client.disconnect();
            client = null;
            connected = false;
            Logger.debug("Stopping Location Updates");
        }
    }

    @Override
    public synchronized void onConnected(Bundle bundle) {
        // Ignores a callback that arrives after stop has cleared the client.
        if (client != null && client.isConnected()) {
            Logger.debug("%s : connected for location updates", this.getClass().getName());
            requestUpdates();
            connected = true;
        }
    }

    @Override
    public synchronized void onConnectionSuspended(int i) {
        Logger.debug("%s : Connection suspended in location client manager", this.getClass().getName());
        RuntimeException ex = new RuntimeException(
                this.getClass().getName() + ":Connection suspended in location client manager.");
    }

    @Override
    public synchronized void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug("%s : Connection to Location client failed: %s",
                this.getClass().getName(), connectionResult.toString());
        RuntimeException ex = new RuntimeException(
                this.getClass().getName() +
                        ":LocationClient Connection Failed : " +
                        connectionResult.toString());
        doStop();
        // The retry runs on the executor after 60 seconds, and resumeIfStarted rechecks started
        // under the lock.
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                resumeIfStarted();
            }
        }, 60L, TimeUnit.SECONDS);
    }

    final synchronized void resumeIfStarted() {
        if (started) {
            doStart();
        }
    }

    // Internal interface for location managers
    protected abstract void requestUpdates();
    /**
     * Both hooks run with the instance lock held: requestUpdates from onConnected and
     * removeUpdates only when the client is connected.
     */
    protected abstract void removeUpdates();
}
