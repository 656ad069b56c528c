package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;

public final class TripValidator {
    // If horizontal Accuracy of the sample is > 65, ignore it.
    private static final double GPS_HORIZONTAL_ACCURACY_THRESHOLD_METERS = 65;

    // If 5 or more samples are good, trip is good.
    private static final int GPS_SAMPLE_COUNT_THRESHOLD = 5;

    // In a trip, if you don't have atleast 50 meters from the first point, return false
    private static final double MAX_DISPLACEMENT_THRESHOLD_METERS = 50;

    // A trip with time < (35.6 * displacement - 7000) is considered walk cycle trip
    // Displacement required for not considering walk cycling trip
    private static final double MAX_DISPLACEMENT_FOR_WALK_TRIP_METERS = 200;

    // Minimum speed to consider a GPS for validation
    private static final double MINIMUM_SPEED_FOR_GPS_VALIDATION_MPS = 7.5;

    /**
     * Manual trips always pass. Auto-start trips need at least two fixes within 65 m accuracy and
     * 50 m of displacement. After that they need either five fast samples or a duration within the
     * walk/cycle limit.
     */
    public static boolean isValidTrip(Trip trip, List<GPS> gpsPoints) {
        if (!trip.autoStart) {
            Logger.debug("Manual trip is valid. [%d - %d]", trip.timestamp, trip.timestampEnd);
            return true;
        }

        List<GPS> validGPSPoints = new ArrayList<GPS>();

        for (GPS currentGPS: gpsPoints) {
            if (currentGPS.horizontalAccuracy <= GPS_HORIZONTAL_ACCURACY_THRESHOLD_METERS) {
                validGPSPoints.add(currentGPS);
            }
        }

        // Fast samples are drawn only from the accuracy-filtered fixes.
        List<GPS> gpsPointsForCheck = filterBySpeed(validGPSPoints);

        if (validGPSPoints.size() < 2) {
            Logger.debug("Trip invalid: good accuracy points: %d [%d - %d]", validGPSPoints.size(), trip.timestamp, trip.timestampEnd);
            return false;
        }

        final boolean validGPSCount = (gpsPointsForCheck.size() >= GPS_SAMPLE_COUNT_THRESHOLD);

        // Displacement is the farthest distance from the first good fix, not path length.
        double maxDisplacement = maxDisplacement(validGPSPoints);

        if (maxDisplacement < MAX_DISPLACEMENT_THRESHOLD_METERS) {
            Logger.debug("Trip invalid: maxDisplacement: %f [%d - %d]", maxDisplacement, trip.timestamp, trip.timestampEnd);
            return false;
        }

        // if a trip has at least 5 positions with speed of at least 7.5 mps, count it as valid
        if (validGPSCount) {
            Logger.debug("Trip valid: validGPSCount: %d [%d - %d]", gpsPointsForCheck.size(), trip.timestamp, trip.timestampEnd);
            return true;
        }

        // Without enough fast samples, a short displacement is treated as a walk or cycle trip
        if (maxDisplacement <= MAX_DISPLACEMENT_FOR_WALK_TRIP_METERS) {
            Logger.debug("Trip invalid: maxDisplacement: %f [%d - %d]", maxDisplacement, trip.timestamp, trip.timestampEnd);
            return false;
        }

        // For example, 500 m gives 35.6 * 500 - 7000 = 10800 s. The trip passes if its
        // first-to-last good fix span is at most that.
        double expectedTripTime = 35.6 * maxDisplacement - 7000.0;
        GPS firstGPS = validGPSPoints.get(0);
        GPS lastGPS = validGPSPoints.get(validGPSPoints.size() - 1);

        // Integer division truncates to whole seconds; for example, 1999 ms becomes 1 s.
        double timeInSeconds = (lastGPS.timestamp - firstGPS.timestamp)/1000L;
        Logger.debug("Trip validity: expectedTime: %f elapsedTime: %f maxDisplacement: %f [%d - %d]",
                expectedTripTime, timeInSeconds, maxDisplacement, trip.timestamp, trip.timestampEnd);

        return (timeInSeconds <= expectedTripTime);
    }

    private static List<GPS> filterBySpeed(List<GPS> list) {
        List<GPS> filtered = new ArrayList<GPS>();
        for (GPS gps: list)
            if (gps.rawSpeed >= MINIMUM_SPEED_FOR_GPS_VALIDATION_MPS) {
                filtered.add(gps);
            }
        return filtered;
    }

    private static double maxDisplacement(List<GPS> gpsList) {
        // Fewer than two points have no displacement
        if (gpsList.size() < 2) {
            return 0.0;
        }
        double maxDisplacement = 0;

        GPS firstGPS = gpsList.get(0);
        for (int i = 1; i < gpsList.size(); i++) {
            GPS currentGPS = gpsList.get(i);
            maxDisplacement = Math.max(GeoUtils.distanceMeters(firstGPS.latitude, firstGPS.longitude,
                    currentGPS.latitude, currentGPS.longitude), maxDisplacement);
        }

        return maxDisplacement;
    }
}
