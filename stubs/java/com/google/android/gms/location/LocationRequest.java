// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60L * 60L * 1000L;
    private long fastestInterval = 10L * 60L * 1000L;
    private long expirationDuration = Long.MAX_VALUE;
    private int numUpdates = Integer.MAX_VALUE;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /** Counted from the moment the request is handed to FusedLocationApi. */
    public LocationRequest setExpirationDuration(long millis) {
        // Kept as a duration, whereas the real setter turns it into an end time as soon as it is
        // called.
        this.expirationDuration = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        // Nothing is checked here, whereas the real setter throws for zero or less.
        this.numUpdates = numUpdates;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
