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
     * Returns -1 when no fix survives filtering. The index is floor(n * 0.99), which is always
     * below n. For example, n=50 picks index 49 (the maximum) and n=200 picks index 198.
     */
    public final double percentile99Speed() {
        double d;
        List<SmoothedGpsPoint> smoothedPoints = smoothedPoints();
        if (!smoothedPoints.isEmpty()) {
            Collections.sort(smoothedPoints, new Comparator<SmoothedGpsPoint>() {
                public final int compare(SmoothedGpsPoint smoothedGpsPoint, SmoothedGpsPoint smoothedGpsPoint2) {
                    if (smoothedGpsPoint.speed < smoothedGpsPoint2.speed) {
                        return -1;
                    }
                    return smoothedGpsPoint.speed == smoothedGpsPoint2.speed ? 0 : 1;
                }
            });
            d = smoothedPoints.get((int) ((((double) smoothedPoints.size()) * 99.0d) / 100.0d)).speed;
        } else {
            d = -1.0d;
        }
        return d;
    }

    public final List<SmoothedGpsPoint> smoothedPoints() {
        List<GPS> list = this.gpsPoints;
        List<GPS> arrayList = new ArrayList<>();
        GPS gps = null;
        for (GPS next : list) {
            // Keeps fixes with accuracy 65 or better that come at least 500 ms after the last kept
            // fix. This assumes the input is in time order; an earlier timestamp gives a negative
            // gap and is dropped.
            if (next.horizontalAccuracy <= 65 && (gps == null || next.timestamp - gps.timestamp >= 500)) {
                arrayList.add(next);
                gps = next;
            }
        }
        // From here on, index i in every list refers to the same kept fix.
        List<Double> neighborhoodSpeeds = neighborhoodSpeeds(arrayList);
        List<Double> filteredRawSpeeds = filteredRawSpeeds(arrayList);
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            GPS gps2 = (GPS) it.next();
            arrayList2.add(Double.valueOf(gps2.latitude));
            arrayList3.add(Double.valueOf(gps2.longitude));
        }
        MedianFilter medianFilter = new MedianFilter(5);
        List<Double> filter = medianFilter.filter(arrayList2);
        List<Double> filter2 = medianFilter.filter(arrayList3);
        ArrayList arrayList4 = new ArrayList();
        for (int i = 0; i < filteredRawSpeeds.size(); i++) {
            // A raw speed marked -1 falls back to the neighbourhood speed, which may itself be -1.
            double doubleValue = filteredRawSpeeds.get(i).doubleValue() < 0.0d ? neighborhoodSpeeds.get(i).doubleValue() : filteredRawSpeeds.get(i).doubleValue();
            SmoothedGpsPoint smoothedGpsPoint = new SmoothedGpsPoint();
            smoothedGpsPoint.speed = doubleValue;
            smoothedGpsPoint.timestamp = arrayList.get(i).timestamp;
            smoothedGpsPoint.smoothedLatitude = filter.get(i).doubleValue();
            smoothedGpsPoint.smoothedLongitude = filter2.get(i).doubleValue();
            arrayList4.add(smoothedGpsPoint);
        }
        return arrayList4;
    }

    private static List<Double> filteredRawSpeeds(List<GPS> list) {
        ArrayList arrayList = new ArrayList();
        for (GPS gps : list) {
            // Raw speeds above 70 are marked -1. The 3-wide median runs only when there are at
            // least 3 values.
            arrayList.add(Double.valueOf(gps.rawSpeed <= 70.0d ? gps.rawSpeed : -1.0d));
        }
        if (arrayList.size() >= 3) {
            return new MedianFilter(3).filter(arrayList);
        }
        return arrayList;
    }

    private static List<Double> neighborhoodSpeeds(List<GPS> list) {
        List<Double> arrayList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            List<Double> arrayList2 = new ArrayList<>();
            // Ten speeds are taken between pairs of fixes up to four apart around i. Pairs that
            // fall off either end count as 0, which pulls the median down near the ends of the
            // track.
            arrayList2.add(Double.valueOf(speedBetween(i, i + 1, list)));
            arrayList2.add(Double.valueOf(speedBetween(i - 1, i, list)));
            arrayList2.add(Double.valueOf(speedBetween(i, i + 2, list)));
            arrayList2.add(Double.valueOf(speedBetween(i - 2, i, list)));
            arrayList2.add(Double.valueOf(speedBetween(i - 1, i + 1, list)));
            arrayList2.add(Double.valueOf(speedBetween(i - 2, i + 1, list)));
            arrayList2.add(Double.valueOf(speedBetween(i - 1, i + 2, list)));
            arrayList2.add(Double.valueOf(speedBetween(i - 3, i, list)));
            arrayList2.add(Double.valueOf(speedBetween(i, i + 3, list)));
            arrayList2.add(Double.valueOf(speedBetween(i - 2, i + 2, list)));
            // If any pair exceeds 70, the whole point is marked -1 instead of taking the median.
            if (((Double) Collections.max(arrayList2)).doubleValue() > 70.0d) {
                arrayList.add(Double.valueOf(-1.0d));
            } else {
                arrayList.add(MedianFilter.median(arrayList2));
            }
        }
        // The 7-wide median is applied only when there are at least 7 points.
        if (arrayList.size() >= 7) {
            return new MedianFilter(7).filter(arrayList);
        }
        return arrayList;
    }

    private static double speedBetween(int i, int i2, List<GPS> list) {
        // Out-of-range indices give 0. Equal timestamps give -1.
        if (Math.min(i, i2) < 0) {
            return 0.0d;
        }
        if (Math.max(i, i2) >= list.size()) {
            return 0.0d;
        }
        GPS gps = list.get(i);
        GPS gps2 = list.get(i2);
        double distanceMeters = GeoUtils.distanceMeters(gps.latitude, gps.longitude, gps2.latitude, gps2.longitude);
        double abs = ((double) Math.abs(gps2.timestamp - gps.timestamp)) / 1000.0d;
        if (abs > 0.0d) {
            return distanceMeters / abs;
        }
        return -1.0d;
    }
}
