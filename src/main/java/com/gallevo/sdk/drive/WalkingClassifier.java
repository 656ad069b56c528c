/*
 * Decides whether the user is walking from phone motion while GPS reports low speed. updateGps
 * opens a window on the first slow, accurate fix and discards all window state on a fast one.
 * While a window is open, updateMotion passes each sample to addMotion to accumulate features.
 * When a sample arrives 5000 ms past the window start, it turns the sums into a feature vector,
 * scores it and adds the score to a five-entry queue. The mean of that queue sets a walking flag,
 * which isWalking reports; all public methods are synchronized on the instance.
 */
package com.gallevo.sdk.drive;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.detection.Interval;
import com.gallevo.sdk.statistics.MovingAverage;
import com.gallevo.sdk.utilities.BoundedQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Walking classifier. It scores 5000 ms windows of motion samples, collected while GPS fixes
 * report rawSpeed below 5, with logistic regression.
 */
public final class WalkingClassifier {

    /**
     * Logistic regression weights, indexed by feature id.
     */
    private static final Map<Integer, Double> WEIGHTS = new HashMap<>();

    static {
        // Keys must be the WalkingFeature ids 0 to 13. updateMotion looks them up by plain loop
        // index, so every id needs an entry.
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureFracAccX.id, 2.1321286);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureFracAccY.id, 1.0603732);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureFracAccZ.id, 4.8789344);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureFracGyroX.id, -0.6141348);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureFracGyroY.id, -0.9203908);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureFracGyroZ.id, -4.4637946);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureRMSAcc.id, 0.4945301);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureRMSGyro.id, 0.2986969);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureCrossRateAccX.id, 2.4393972);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureCrossRateAccY.id, 2.7458365);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureCrossRateAccZ.id, 1.2895219);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureCrossRateGyroX.id, -0.9566981);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureCrossRateGyroY.id, -1.772168);
        WEIGHTS.put(WalkingFeature.ZDRWalkingFeatureCrossRateGyroZ.id, -0.458763);
    }

    /**
     * The current window. It is null when no slow stretch is in progress, and recentScores is null
     * exactly when this is.
     */
    private Interval interval = null;
    /**
     * The number of samples added to the current window. It divides ids 0 to 7, and at least 10
     * are needed for a score.
     */
    private int motionCount = 0;
    /**
     * At most five recent window scores, averaged for the walking vote.
     */
    private BoundedQueue<Double> recentScores;
    /**
     * Per-window values keyed by WalkingFeature id: counts for ids 0 to 5, sums of squared norms
     * for 6 and 7, and sign-flip ratios for 8 to 13.
     */
    private Map<Integer, Double> features;
    /**
     * Sign-tracking state for each cross-rate id, reset with each window.
     */
    private Map<Integer, RatioCounter> ratioCounters;
    /**
     * Only ever set to true after construction. Once latched it stays true for this instance.
     */
    private boolean walking = false;

    public WalkingClassifier() {
        this.motionCount = 0;
        this.walking = false;
    }

    /**
     * Only controls whether a window is open; it never scores anything or changes the walking
     * flag.
     */
    public final synchronized void updateGps(final GPS gps) {
        // Only fixes with horizontalAccuracy at most 30 and a known speed (not -1) count. Other
        // fixes change nothing.
        if (gps.horizontalAccuracy <= 30 && gps.rawSpeed != -1) {
            // Only speeds below 5 count as slow, so a fix at exactly 5 ends the window.
            boolean isWalking = gps.rawSpeed < 5;

            // Start Interval
            if (isWalking) {
                // The first slow fix opens a window. Later slow fixes leave it running.
                if (interval == null) {
                    startInterval(gps.timestamp);
                    // A new queue is created for each slow stretch, so scores from before a fast
                    // fix never count.
                    recentScores = new BoundedQueue<>(5, Double.class);
                }
            } else if (interval != null) {
                // A fast, accurate fix drops the window and every accumulator, but leaves the
                // walking flag as it is.
                interval = null;
                recentScores = null;
                features = null;
                ratioCounters = null;
                motionCount = 0;
            }
        }
    }

    public final synchronized void updateMotion(final Motion motion) {
        // Motion samples are ignored unless a slow-GPS window is open.
        if (interval == null) {
            return;
        }

        // A window closes on the first sample at least 5000 ms after its start. That sample then
        // goes into the next window.
        if (motion.timestamp - interval.startTime >= 5000L) {

            // Kept because startInterval replaces interval below, and its endTime becomes the next
            // window's start.
            final Interval currentInterval = interval;

            // If sample has enough data points
            if (hasEnoughMotion()) {

                // Calculate feature vector
                double score;

                if (!hasEnoughMotion()) {
                    score = 0.0;
                } else {
                    Map<Integer, Double> x = new HashMap<>();
                    for (int i = 0; i < 8; i++) {
                        // Divides ids 0 to 7 by the sample count. Counts become fractions and
                        // squared sums become means. For example, 12 of 20 samples with |accX| >=
                        // 2 gives 0.6.
                        double val = featureValue(i) / motionCount;
                        x.put(i, val);
                    }

                    // Square root of the mean squared norm gives an RMS magnitude.
                    double rmsAcc = Math.sqrt(x.get(WalkingFeature.ZDRWalkingFeatureRMSAcc.id));
                    double rmsGyro = Math.sqrt(x.get(WalkingFeature.ZDRWalkingFeatureRMSGyro.id));

                    x.put(WalkingFeature.ZDRWalkingFeatureRMSAcc.id, rmsAcc);
                    x.put(WalkingFeature.ZDRWalkingFeatureRMSGyro.id, rmsGyro);

                    // Too little movement on either sensor forces a score of 0 instead of running
                    // the model.
                    if (x.get(WalkingFeature.ZDRWalkingFeatureRMSAcc.id) <= 0.5
                            || x.get(WalkingFeature.ZDRWalkingFeatureRMSGyro.id) <= 0.5) {
                        score = 0.0;
                    } else {
                        double result = 0.0;
                        // The weighted sum over all 14 features, plus the bias below, is the
                        // linear part of the logistic model. Ids 8 to 13 are read straight from
                        // features, which holds them because addMotion writes all six cross rates
                        // on every sample.
                        for (int i = 0; i < 14; i++) {
                            if (i < 8) {
                                // Ids 0 to 7 come from x, where 6 and 7 now hold root mean squares
                                // rather than sums.
                                result += x.get(i) * WEIGHTS.get(i);
                            } else {
                                // Ids 8 to 13 are already ratios and are used as stored.
                                result += features.get(i) * WEIGHTS.get(i);
                            }
                        }
                        // The constant bias added before the sigmoid; on its own it gives a score
                        // of about 0.017.
                        result += -4.0459842;
                        // The sigmoid maps the sum to the range 0 to 1. A sum of 0 gives 0.5.
                        score = 1.0 / (1.0 + Math.exp(-result));
                    }
                }

                // Update moving average window
                recentScores.add(score);
            }

            // Start a new interval
            startInterval(currentInterval.endTime);

            // This local shadows the walking field, and only a true vote is copied to the field,
            // so a later window with low scores cannot clear the flag.
            boolean walking = false;
            int n = recentScores.getItems().size();
            // A decision is made only with exactly 3 or 5 scores; the queue holds 5. For example,
            // 0.7, 0.8 and 0.75 have a mean of 0.75, which is above 0.73, so the result is
            // walking.
            if (n >= 3) {
                // With five scores the bar is lower. For example, 0.5, 0.6, 0.7, 0.6 and 0.7
                // average 0.62, which is above 0.61.
                double mean = MovingAverage.mean(recentScores.getItems());
                if (n == 3) {
                    walking = mean > 0.73;
                } else if (n == 5) {
                    walking = mean > 0.61;
                }
            }

            if (walking) {
                this.walking = true;
            }
        }

        // Add sample if GPS speed < 5 m/s
        addMotion(motion);
    }

    public final synchronized boolean isWalking() {
        return walking;
    }

    private synchronized void addMotion(final Motion m) {
        // Samples are clipped before any feature is computed.
        Motion.MotionBuilder motionBuilder = new Motion.MotionBuilder();
        motionBuilder.timestamp = m.timestamp;
        motionBuilder.accelerationX = filterValue(m.accelerationX);
        motionBuilder.accelerationY = filterValue(m.accelerationY);
        motionBuilder.accelerationZ = filterValue(m.accelerationZ);
        motionBuilder.gyroscopeX = filterValue(m.gyroscopeX);
        motionBuilder.gyroscopeY = filterValue(m.gyroscopeY);
        motionBuilder.gyroscopeZ = filterValue(m.gyroscopeZ);
        motionBuilder.roll = filterValue(m.roll);
        motionBuilder.pitch = filterValue(m.pitch);
        motionBuilder.yaw = filterValue(m.yaw);
        // Every feature below uses the clipped copy f, not the raw m.
        Motion f = motionBuilder.buildMotion();

        // Count of samples with magnitude >= 2.0
        countSignificant(WalkingFeature.ZDRWalkingFeatureFracAccX, f.accelerationX);
        countSignificant(WalkingFeature.ZDRWalkingFeatureFracAccY, f.accelerationY);
        countSignificant(WalkingFeature.ZDRWalkingFeatureFracAccZ, f.accelerationZ);
        countSignificant(WalkingFeature.ZDRWalkingFeatureFracGyroX, f.gyroscopeX);
        countSignificant(WalkingFeature.ZDRWalkingFeatureFracGyroY, f.gyroscopeY);
        countSignificant(WalkingFeature.ZDRWalkingFeatureFracGyroZ, f.gyroscopeZ);

        // Cross rate (ratioCounters)
        updateCrossRate(WalkingFeature.ZDRWalkingFeatureCrossRateAccX, f.accelerationX);
        updateCrossRate(WalkingFeature.ZDRWalkingFeatureCrossRateAccY, f.accelerationY);
        updateCrossRate(WalkingFeature.ZDRWalkingFeatureCrossRateAccZ, f.accelerationZ);
        updateCrossRate(WalkingFeature.ZDRWalkingFeatureCrossRateGyroX, f.gyroscopeX);
        updateCrossRate(WalkingFeature.ZDRWalkingFeatureCrossRateGyroY, f.gyroscopeY);
        updateCrossRate(WalkingFeature.ZDRWalkingFeatureCrossRateGyroZ, f.gyroscopeZ);

        // RMSAcc (Running sum of squared acceleration norm)
        double acc = Math.pow(f.accelerationX, 2) + Math.pow(f.accelerationY, 2) + Math.pow(f
                .accelerationZ, 2);
        // Accumulates the sum of squared norms. updateMotion divides it by the count and takes the
        // root.
        double accOld = featureValue(WalkingFeature.ZDRWalkingFeatureRMSAcc.id);
        features.put(WalkingFeature.ZDRWalkingFeatureRMSAcc.id, acc + accOld);

        // RMSGyro (Running sum of squared gyro norm)
        double gyro = Math.pow(f.gyroscopeX, 2) + Math.pow(f.gyroscopeY, 2) + Math.pow(f
                .gyroscopeZ, 2);
        double gyroOld = featureValue(WalkingFeature.ZDRWalkingFeatureRMSGyro.id);
        // The same running sum as for acceleration, over the three clipped gyroscope axes.
        features.put(WalkingFeature.ZDRWalkingFeatureRMSGyro.id, gyro + gyroOld);

        motionCount += 1;
    }

    private double featureValue(int id) {
        // Missing ids read as 0, so a feature that never fired in a window contributes nothing.
        return features.containsKey(id) ? features.get(id) : 0;
    }

    private void startInterval(long startTimestamp) {
        interval = new Interval();
        interval.startTime = startTimestamp;
        // endTime is always 5000 ms after startTime, and updateMotion uses it as the next window's
        // start.
        interval.endTime = startTimestamp + 5000L;

        // Every window starts with empty features and zero samples.
        motionCount = 0;
        features = new HashMap<>();
        ratioCounters = new HashMap<>();
    }

    /**
     * Applied to every axis of every sample. The 0.5 dead band turns near-zero readings into 0,
     * which the cross rates treat as no sample.
     */
    private static double filterValue(double value) {
        double magnitude = Math.abs(value);
        // For example, 0.3 becomes 0, -9.2 becomes -8 and 3.1 stays 3.1.
        if (magnitude < 0.5) {
            return 0.0;
        } else if (magnitude > 8) {
            // The boundaries pass through unchanged: a magnitude of exactly 0.5 or exactly 8 is
            // kept as it is.
            return (int) Math.signum(value) * 8;
        } else {
            return value;
        }
    }

    private boolean hasEnoughMotion() {
        // Ten samples per 5000 ms window is the minimum for a score.
        return motionCount >= 10;
    }

    private void countSignificant(final WalkingFeature feature, final double sample) {
        // Compared after clipping, so only values with magnitude from 2 to 8 count.
        if (Math.abs(sample) >= 2.0) {
            double newVal = featureValue(feature.id) + 1.0;
            features.put(feature.id, newVal);
        }
    }

    private void updateCrossRate(final WalkingFeature feature, final double sample) {
        // One counter per axis, created on that axis's first sample in a window.
        RatioCounter ratioCounter;
        if (ratioCounters.containsKey(feature.id)) {
            ratioCounter = ratioCounters.get(feature.id);
        } else {
            ratioCounter = new RatioCounter();
            ratioCounters.put(feature.id, ratioCounter);
        }

        double ratio;
        // Zero samples, including those clipped from below 0.5, leave the counters untouched.
        if (sample == 0.0) {
            // The feature is still rewritten with the unchanged ratio, so every cross-rate id is
            // present after any sample.
            ratio = ratioCounter.getRatio();
        } else {
            // sampleCount counts only nonzero samples.
            ratioCounter.sampleCount++;

            // The first nonzero sample only records its sign, because there is no earlier sign to
            // flip from.
            int currentResult = sample > 0 ? 1 : -1;
            // -2 marks that no sign has been seen yet
            if (ratioCounter.lastResult != -2
                    && currentResult != ratioCounter.lastResult) {
                // Counts sign flips between consecutive nonzero samples. For example, the signs +,
                // -, + give 2 flips over 3 samples.
                ratioCounter.positiveCount++;
            }

            ratioCounter.lastResult = currentResult;

            ratio = ratioCounter.getRatio();
        }

        features.put(feature.id, ratio);
    }

    /**
     * The ids double as map keys and loop indices, so they must stay 0 to 13 in this order.
     */
    public enum WalkingFeature {
        ZDRWalkingFeatureFracAccX(0),
        ZDRWalkingFeatureFracAccY(1),
        ZDRWalkingFeatureFracAccZ(2),
        ZDRWalkingFeatureFracGyroX(3),
        ZDRWalkingFeatureFracGyroY(4),
        ZDRWalkingFeatureFracGyroZ(5),
        ZDRWalkingFeatureRMSAcc(6),
        ZDRWalkingFeatureRMSGyro(7),
        ZDRWalkingFeatureCrossRateAccX(8),
        ZDRWalkingFeatureCrossRateAccY(9),
        ZDRWalkingFeatureCrossRateAccZ(10),
        ZDRWalkingFeatureCrossRateGyroX(11),
        ZDRWalkingFeatureCrossRateGyroY(12),
        ZDRWalkingFeatureCrossRateGyroZ(13);
        int id;

        WalkingFeature(final int id) {
            this.id = id;
        }
    }
}
