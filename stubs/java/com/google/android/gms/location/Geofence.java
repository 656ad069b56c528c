// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

import java.io.Serializable;

/** Serializable so that a triggering fence can ride in a GeofencingEvent intent. */
public final class Geofence implements Serializable {
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final long expirationDuration;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        transitionTypes = b.transitionTypes;
        expirationDuration = b.expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                + " transitions=" + transitionTypes + " expires=" + expirationDuration + "]";
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expirationDuration;

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            this.expirationDuration = millis;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Geofence build() {
            // Builds with whatever was set, whereas the real builder throws when the request id,
            // region, transition types or expiration is missing.
            return new Geofence(this);
        }
    }
}
