// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands requests to the platform's GPS provider at the request's interval, on the main looper.
 * A new request for the same listener replaces the old one.
 */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        // Gives only the GPS fix, whereas the real method returns the best recent location from
        // any source.
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * The client need not be connected here, whereas the real call throws when it is not.
     */
    public synchronized PendingResult<Status> requestLocationUpdates(
            GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);
        final int numUpdates = request.getNumUpdates();
        final long expiration = request.getExpirationDuration();
        final long expireAt = expiration > Long.MAX_VALUE - SystemClock.elapsedRealtime()
                ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expiration;
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (SystemClock.elapsedRealtime() > expireAt) {
                    remove(manager, listener, this);
                    return;
                }
                delivered++;
                if (delivered >= numUpdates) {
                    remove(manager, listener, this);
                }
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, platformListener);
        // Uses only GPS at the request's interval and leaves priority and fastest interval unused,
        // whereas the real fused provider chooses its sources by priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                platformListener, Looper.getMainLooper());
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    private synchronized void remove(LocationManager manager, LocationListener listener,
                                     android.location.LocationListener platformListener) {
        if (listeners.get(listener) == platformListener) {
            listeners.remove(listener);
        }
        manager.removeUpdates(platformListener);
    }

    public synchronized PendingResult<Status> removeLocationUpdates(
            GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
