/*
 * Spherical-earth geometry on latitude/longitude pairs in degrees; GpsTrackSmoother uses
 * distanceMeters to turn pairs of fixes into speeds.
 */
package com.gallevo.sdk.utilities;

public final class GeoUtils {
    /**
     * Haversine distance on a sphere of radius 6,371,000 m, with arguments in degrees. For
     * example, 1° of latitude ≈ 111,195 m.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);
        double haversine = (Math.sin(deltaLat / 2.0d) * Math.sin(deltaLat / 2.0d)) + (Math.sin(deltaLon / 2.0d) * Math.sin(deltaLon / 2.0d) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)));
        return (2.0d * Math.atan2(Math.sqrt(haversine), Math.sqrt(1.0d - haversine))) * 6371000.0d;
    }

    /**
     * Returns the initial bearing from the first point toward the second, in degrees clockwise
     * from north. Adding 360 and taking the remainder moves atan2's negative results into [0,
     * 360): due west along the equator gives -90 + 360 = 270.
     */
    public static double initialBearing(double lat1, double lon1, double lat2, double lon2) {
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLon = Math.toRadians(lon2 - lon1);
        return (Math.toDegrees(Math.atan2(Math.sin(deltaLon) * Math.cos(lat2Rad), (Math.cos(lat1Rad) * Math.sin(lat2Rad)) - ((Math.sin(lat1Rad) * Math.cos(lat2Rad)) * Math.cos(deltaLon)))) + 360.0d) % 360.0d;
    }
}
