package com.gallevo.sdk.utilities;

public final class GeoUtils {
    /**
     * Haversine distance on a sphere of radius 6,371,000 m. Arguments are lat1, lon1, lat2, lon2
     * in degrees. For example, 1° of latitude ≈ 111,195 m.
     */
    public static double distanceMeters(double d, double d2, double d3, double d4) {
        double radians = Math.toRadians(d3 - d);
        double radians2 = Math.toRadians(d4 - d2);
        double sin = (Math.sin(radians / 2.0d) * Math.sin(radians / 2.0d)) + (Math.sin(radians2 / 2.0d) * Math.sin(radians2 / 2.0d) * Math.cos(Math.toRadians(d)) * Math.cos(Math.toRadians(d3)));
        return (2.0d * Math.atan2(Math.sqrt(sin), Math.sqrt(1.0d - sin))) * 6371000.0d;
    }

    /**
     * Returns degrees clockwise from north, normalised to [0, 360).
     */
    public static double initialBearing(double d, double d2, double d3, double d4) {
        double radians = Math.toRadians(d);
        double radians2 = Math.toRadians(d3);
        double radians3 = Math.toRadians(d4 - d2);
        return (Math.toDegrees(Math.atan2(Math.sin(radians3) * Math.cos(radians2), (Math.cos(radians) * Math.sin(radians2)) - ((Math.sin(radians) * Math.cos(radians2)) * Math.cos(radians3)))) + 360.0d) % 360.0d;
    }
}
