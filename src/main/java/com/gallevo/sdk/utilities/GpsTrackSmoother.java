/*
 * Cleans a list of GPS fixes into smoothed points and a robust top speed. smoothedPoints keeps
 * only accurate fixes spaced at least 500 ms apart. For each kept fix it builds two speed series:
 * the reported speed, and distance over time to nearby fixes. In both, readings over 70 become -1,
 * and each series is median-filtered. The coordinates go through a median filter of window 5.
 * percentile99Speed sorts those points by speed and picks the 99th-percentile entry.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.statistics.MedianFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class GpsTrackSmoother {
    private List<GPS> gpsPoints;

    public GpsTrackSmoother(List<GPS> list) {
        this.gpsPoints = list;
    }

    /**
     * Returns -1 when no point survives; otherwise it takes index floor(size × 0.99), e.g. 10
     * points give index 9, the maximum, and 200 points give index 198.
     */
    public final double percentile99Speed() {
        List<SmoothedGpsPoint> smoothedPoints = smoothedPoints();
        if (!smoothedPoints.isEmpty()) {
            Collections.sort(smoothedPoints, new Comparator<SmoothedGpsPoint>() {
                public final int compare(SmoothedGpsPoint first, SmoothedGpsPoint second) {
                    if (first.speed < second.speed) {
                        return -1;
                    }
                    return first.speed == second.speed ? 0 : 1;
                }
            });
            return smoothedPoints.get((int) (smoothedPoints.size() * 99.0d / 100.0d)).speed;
        } else {
            return -1.0d;
        }
    }

    public final List<SmoothedGpsPoint> smoothedPoints() {
        List<GPS> keptFixes = new ArrayList<>();
        GPS lastKept = null;
        for (GPS next : gpsPoints) {
            // The 500 ms gap is measured from the last kept fix, not the previous input, so fixes
            // arriving 200 ms apart keep every third one.
            if (next.horizontalAccuracy <= 65 && (lastKept == null || next.timestamp - lastKept.timestamp >= 500)) {
                keptFixes.add(next);
                lastKept = next;
            }
        }
        List<Double> neighborhoodSpeeds = neighborhoodSpeeds(keptFixes);
        List<Double> filteredRawSpeeds = filteredRawSpeeds(keptFixes);
        List<Double> latitudes = new ArrayList<>();
        List<Double> longitudes = new ArrayList<>();
        Iterator<GPS> it = keptFixes.iterator();
        while (it.hasNext()) {
            GPS fix = it.next();
            latitudes.add(fix.latitude);
            longitudes.add(fix.longitude);
        }
        MedianFilter medianFilter = new MedianFilter(5);
        List<Double> smoothedLatitudes = medianFilter.filter(latitudes);
        List<Double> smoothedLongitudes = medianFilter.filter(longitudes);
        List<SmoothedGpsPoint> result = new ArrayList<>();
        for (int i = 0; i < filteredRawSpeeds.size(); i++) {
            // Uses the filtered reported speed unless it is negative, which happens when -1
            // markers for over-limit readings dominate its median window. Then the neighbourhood
            // estimate is used, and that may itself be -1.
            double speed = filteredRawSpeeds.get(i) < 0.0d ? neighborhoodSpeeds.get(i) : filteredRawSpeeds.get(i);
            SmoothedGpsPoint smoothedGpsPoint = new SmoothedGpsPoint();
            smoothedGpsPoint.speed = speed;
            smoothedGpsPoint.timestamp = keptFixes.get(i).timestamp;
            smoothedGpsPoint.smoothedLatitude = smoothedLatitudes.get(i);
            smoothedGpsPoint.smoothedLongitude = smoothedLongitudes.get(i);
            result.add(smoothedGpsPoint);
        }
        return result;
    }

    private static List<Double> filteredRawSpeeds(List<GPS> list) {
        List<Double> speeds = new ArrayList<>();
        for (GPS gps : list) {
            // Reported speeds above 70 become -1, so a median of 3 can outvote an isolated spike;
            // lists shorter than 3 are returned unfiltered.
            speeds.add(gps.rawSpeed <= 70.0d ? gps.rawSpeed : -1.0d);
        }
        if (speeds.size() >= 3) {
            return new MedianFilter(3).filter(speeds);
        }
        return speeds;
    }

    /**
     * For each fix, computes ten pair speeds over index spans of up to four fixes around it. Pairs
     * that run off either end count as 0, so at the first fix 7 of the 10 entries are 0. Any pair
     * over 70 m/s marks the fix -1 instead of taking the median.
     */
    private static List<Double> neighborhoodSpeeds(List<GPS> list) {
        List<Double> speeds = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            List<Double> pairSpeeds = new ArrayList<>();
            pairSpeeds.add(speedBetween(i, i + 1, list));
            pairSpeeds.add(speedBetween(i - 1, i, list));
            pairSpeeds.add(speedBetween(i, i + 2, list));
            pairSpeeds.add(speedBetween(i - 2, i, list));
            pairSpeeds.add(speedBetween(i - 1, i + 1, list));
            pairSpeeds.add(speedBetween(i - 2, i + 1, list));
            pairSpeeds.add(speedBetween(i - 1, i + 2, list));
            pairSpeeds.add(speedBetween(i - 3, i, list));
            pairSpeeds.add(speedBetween(i, i + 3, list));
            pairSpeeds.add(speedBetween(i - 2, i + 2, list));
            if (Collections.max(pairSpeeds) > 70.0d) {
                speeds.add(-1.0d);
            } else {
                speeds.add(MedianFilter.median(pairSpeeds));
            }
        }
        if (speeds.size() >= 7) {
            return new MedianFilter(7).filter(speeds);
        }
        return speeds;
    }

    private static double speedBetween(int from, int to, List<GPS> list) {
        // Out-of-range indices give 0 instead of an error. Equal timestamps give -1 instead of
        // dividing by zero; timestamps are in milliseconds, hence the division by 1000.
        if (Math.min(from, to) < 0) {
            return 0.0d;
        }
        if (Math.max(from, to) >= list.size()) {
            return 0.0d;
        }
        GPS start = list.get(from);
        GPS end = list.get(to);
        double distanceMeters = GeoUtils.distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude);
        double seconds = Math.abs(end.timestamp - start.timestamp) / 1000.0d;
        if (seconds > 0.0d) {
            return distanceMeters / seconds;
        }
        return -1.0d;
    }
}
