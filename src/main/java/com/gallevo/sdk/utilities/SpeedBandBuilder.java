/*
 * Smooths the speeds with a 15-sample moving average, then walks the points with one open
 * SpeedBandWindow whose half-open range is a 5 mph step converted to m/s. A point outside that
 * range saves the open band and opens a new one around its own speed. The window accumulates the
 * band's max speed, running average, end position and end time.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.statistics.MovingAverage;
import com.gallevo.sdk.data.SpeedBand;
import com.gallevo.sdk.database.DataPointStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a speed trace into 5 mph bands and saves each band through the store as it closes.
 * Each call ends by saving its open band, so the next call starts a new one.
 */
public final class SpeedBandBuilder {

    private DataPointStore store;
    /**
     * Null between calls; buildBands resets it after its final flush.
     */
    private SpeedBandWindow currentBand = null;

    public SpeedBandBuilder(DataPointStore store) {
        this.store = store;
    }

    public final void processSpeeds(List<SmoothedGpsPoint> points) {
        List<Double> smoothedSpeeds = new ArrayList<Double>();

        for (SmoothedGpsPoint p: points) {
            smoothedSpeeds.add(p.speed);
        }

        final MovingAverage movingAverage = new MovingAverage(15);
        smoothedSpeeds = movingAverage.paddedMovingAverage(smoothedSpeeds);

        List<SmoothedGpsPoint> smoothedPoints = new ArrayList<SmoothedGpsPoint>();

        // Index i is read for every point, so paddedMovingAverage must return at least one value
        // per input point; only speed is replaced, while timestamps and positions are copied as
        // they are.
        for (int i = 0; i < points.size(); i++) {
            SmoothedGpsPoint p = new SmoothedGpsPoint();
            p.speed = smoothedSpeeds.get(i);
            p.timestamp = points.get(i).timestamp;
            p.smoothedLatitude = points.get(i).smoothedLatitude;
            p.smoothedLongitude = points.get(i).smoothedLongitude;
            smoothedPoints.add(p);
        }

        buildBands(smoothedPoints);
    }

    private void buildBands(List<SmoothedGpsPoint> points) {
        if (points.isEmpty()) {
            return;
        }

        for (int i = 0; i < points.size(); i++) {
            SmoothedGpsPoint point = points.get(i);

            if (point == null) {
                continue;
            }

            if (currentBand == null || !currentBand.contains(point.speed)) {
                // Closes the previous band at this point's timestamp, so one band's end equals the
                // next band's start; does nothing when no band is open.
                flushBand(point.timestamp);

                // add an entry to the speed band list.
                double speedMph = 2.23694 * point.speed;
                // Example: 10 m/s is about 22.37 mph, giving 20 and 25 mph, so the range is
                // [8.9408, 11.176) m/s.
                double bandBelow = Math.floor(speedMph / 5) * 5 * 0.44704;
                double bandAbove = Math.ceil(speedMph / 5) * 5 * 0.44704;
                final double miniBand = 2.2352;

                // bandBelow == bandAbove when the speed is an exact multiple of 5 mph;
                // widen the band by 5 mph in that case.
                if (bandBelow == bandAbove) {
                    // Example: 0 m/s gives both edges as 0, so the range becomes [0, 2.2352);
                    // without this widening, contains would match no speed at all.
                    bandAbove = miniBand + bandBelow;
                }

                SpeedBand band = new SpeedBand();
                band.timestamp = point.timestamp;
                band.timestampEnd = point.timestamp;
                band.latitudeStart = point.smoothedLatitude;
                band.longitudeStart = point.smoothedLongitude;
                currentBand = new SpeedBandWindow(bandBelow, bandAbove, band);
            }

            // Fold the point into the current band's running statistics.
            final SpeedBandWindow activeBand = currentBand;
            if (activeBand.contains(point.speed)) {
                activeBand.band.maxSpeed = Math.max(activeBand.band.maxSpeed, point.speed);
                // Running mean: an average of 10 over 2 samples plus a point at 13 gives (13 + 20)
                // / 3 = 11.
                activeBand.band.averageSpeed = (point.speed + activeBand.band.averageSpeed * activeBand.sampleCount)
                        / (activeBand.sampleCount + 1);
                activeBand.band.latitudeEnd = point.smoothedLatitude;
                activeBand.band.longitudeEnd = point.smoothedLongitude;
                activeBand.band.timestampEnd = point.timestamp;
                activeBand.sampleCount++;
            }
        }

        // The last band is saved ending at the final point's timestamp, and clearing currentBand
        // makes the next call start fresh, so a band never spans two calls.
        flushBand(points.get(points.size() - 1).timestamp);
        currentBand = null;
    }

    private void flushBand(long timestampEnd) {
        if (currentBand != null) {
            currentBand.band.timestampEnd = timestampEnd;
            store.saveSpeedBand(currentBand.band);
        }
    }

    private static final class SpeedBandWindow {
        private double minSpeed = -1;
        private double maxSpeed = -1;

        int sampleCount = 0;
        SpeedBand band;

        SpeedBandWindow(double min, double max, SpeedBand band) {
            minSpeed = min;
            maxSpeed = max;

            this.band = band;
        }

        /**
         * The lower edge is inclusive and the upper edge exclusive, so a speed exactly on a 5 mph
         * boundary belongs to the higher band.
         */
        final boolean contains(double speed) {
            return speed >= minSpeed && speed < maxSpeed;
        }

    }
}
