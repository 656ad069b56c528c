package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.LocationFix;
import com.gallevo.sdk.data.TripTrail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpeedLimitFeatures {

    /**
     * Processes gps derived features list and trip trail list to compute speed limit marked points
     *
     * @param dataPoints Gps derived features
     * @param tripTrail  Trip trail points.
     * @return Speed limit points.
     */
    static List<LocationFix> buildSpeedLimitPoints(List<GPSDerivedFeature> dataPoints,
                                                   List<TripTrail> tripTrail) {

        final List<Long> gpsDerivedFeatureTimestamps = new ArrayList<>();
        for (int i = 0; i < dataPoints.size(); i++) {
            gpsDerivedFeatureTimestamps.add(dataPoints.get(i).timestamp);
        }
        final List<LocationFix> speedLimitPoints = new ArrayList<>();
        // Each trail point is paired with its predecessor. Fewer than two trail points give an
        // empty list.
        for (int i = 1; i < tripTrail.size(); ++i) {
            final TripTrail previousTrailPoint = tripTrail.get(i - 1);
            final TripTrail currentTrailPoint = tripTrail.get(i);

            // Check if gps index is found for both the speed limit marked trip trail points.
            // If either index is not known, these points are ignored.
            int startGPSIndex = Collections.binarySearch(
                    gpsDerivedFeatureTimestamps, previousTrailPoint.timestamp);
            int endGPSIndex = Collections.binarySearch(
                    gpsDerivedFeatureTimestamps, currentTrailPoint.timestamp);
            if (startGPSIndex < 0 || endGPSIndex < 0) {
                Logger.debug("Not able to find speed limit marked points in gps derived features");
                continue;
            }

            // Takes the feature midway between the two matches; for example, indices 4 and 9 give
            // 6. The fix carries the earlier trail point's timestamp, not the feature's.
            int midGPSIndex = (startGPSIndex + endGPSIndex) / 2;
            if (midGPSIndex < dataPoints.size()) {
                final GPSDerivedFeature feature = dataPoints.get(midGPSIndex);
                LocationFix locationFix = new LocationFix();
                locationFix.timestamp = previousTrailPoint.timestamp;
                locationFix.rawSpeed = feature.rawSpeed;
                locationFix.latitude = feature.smoothedLatitude;
                locationFix.longitude = feature.smoothedLongitude;
                // The cast truncates toward zero; for example, 89.9 becomes 89.
                locationFix.course = (int) feature.computedCourse;
                speedLimitPoints.add(locationFix);
            }
        }
        return speedLimitPoints;
    }

}
