package com.gallevo.sdk.sensing;

import com.gallevo.sdk.utilities.BoundedQueue;
import com.gallevo.sdk.utilities.ClockUtils;

/**
 * Smooths accelerometer samples into a gravity estimate. There is one queue per axis, and each
 * queue holds at most WEIGHTS.length samples.
 */
public final class SmoothingFilter {
    long lastFilterTime;
    BoundedQueue<Float> xSamples;
    BoundedQueue<Float> ySamples;
    BoundedQueue<Float> zSamples;
    /**
     * The 29 symmetric taps centre on index 14. The result is rescaled to length 9.80665, so only
     * the shape of these weights matters, not their overall gain.
     */
    final static float[] WEIGHTS = {
            -0.005104f, -0.0064924f, -0.0089983f, -0.0104089f, -0.009615f, -0.0055349f, 0.0026414f,
            0.0152066f, 0.0317737f, 0.0512001f, 0.0717052f, 0.0910687f, 0.1069919f, 0.1174646f,
            0.1211156f, 0.1174646f, 0.1069919f, 0.0910687f, 0.0717052f, 0.0512001f, 0.0317737f,
            0.0152066f, 0.0026414f, -0.0055349f, -0.009615f, -0.0104089f, -0.0089983f, -0.0064924f,
            -0.005104f
    } ;

    public SmoothingFilter() {
        this.lastFilterTime = -1;
        reset();
    }

    final void reset() {
        this.xSamples = new BoundedQueue<>(WEIGHTS.length, Float.class);
        this.ySamples = new BoundedQueue<>(WEIGHTS.length, Float.class);
        this.zSamples = new BoundedQueue<>(WEIGHTS.length, Float.class);
    }

    /**
     * Passes an accelerometer sample through the symmetric low-pass filter and returns the
     * gravity vector scaled to standard gravity, or null while not enough samples are queued.
     */
    final float[] filter(float[] values) {
        long timestamp = ClockUtils.getTimestamp();
        // lastFilterTime only advances when a result is returned. The gap is therefore measured
        // from the last output, not from the last sample. A reset clears it, so the queues refill.
        if (lastFilterTime != -1 && timestamp - lastFilterTime > 5000) {
            // Queued samples are too old, start over
            reset();
            lastFilterTime = -1;
        }
        // This check comes after the staleness check, so an invalid sample can still clear the
        // queues.
        if (values == null || values.length != 3) {
            return null;
        }
        xSamples.add(values[0]);
        ySamples.add(values[1]);
        zSamples.add(values[2]);
        // Returns null until the queues have filled to WEIGHTS.length, i.e. the first 28 calls
        // after a reset.
        if (xSamples.getItems().size() < WEIGHTS.length) {
            return null;
        }
        float x = 0.0f;
        float y = 0.0f;
        float z = 0.0f;
        // The weights are symmetric, so each pair of mirrored samples shares a weight
        for (int i = 0; i <= 14; i++) {
            int mirror = WEIGHTS.length - i - 1;
            float weight = WEIGHTS[i];
            if (i == mirror) {
                x += xSamples.getItems().get(i) * weight;
                y += ySamples.getItems().get(i) * weight;
                z += zSamples.getItems().get(i) * weight;
            } else {
                x += (xSamples.getItems().get(mirror)
                        + xSamples.getItems().get(i)) * weight;
                y += (ySamples.getItems().get(mirror)
                        + ySamples.getItems().get(i)) * weight;
                z += (zSamples.getItems().get(mirror)
                        + zSamples.getItems().get(i)) * weight;
            }
        }
        // A zero-length filtered vector makes the division below yield NaN or infinity.
        float norm = (float) Math.sqrt(x * x + y * y + z * z);
        lastFilterTime = timestamp;
        // For example, a filtered vector of (0, 0, 2) becomes (0, 0, 9.80665).
        return new float[] {
                x * 9.80665f / norm,
                y * 9.80665f / norm,
                z * 9.80665f / norm
        };
    }
}
