/*
 * Tracks a rolling stretch of above-threshold readings for each gyroscope axis and intersects the
 * three stretches into one span. Callers feed readings to the three StdSeries, read each
 * currentRange, and pass the three ranges to findInterval.
 */
package com.gallevo.sdk.detection;

/**
 * Per gyroscope axis, the latest stretch in which the averaged standard deviation stays above
 * 0.2 (the level at which PhoneUseDetector collects samples). Readings less than 15 s apart belong
 * to one stretch, so a stretch that ended more than 15 s ago is final. findInterval gives the span
 * all three axes' stretches share, the candidate phone use interval.
 */
final class PhoneUseState {
  static final double STD_THRESHOLD = 0.2;
  static final long MAX_GAP_MILLIS = 15000L;

  final StdSeries xStdSeries = new StdSeries();
  final StdSeries yStdSeries = new StdSeries();
  final StdSeries zStdSeries = new StdSeries();

  Interval lastInterval;

  // The overlap of the three stretches, or null when one is missing or they do not overlap.
  static Interval findInterval(Interval x, Interval y, Interval z) {
    if (x == null || y == null || z == null) return null;
    // Takes the latest start and the earliest end. For example, starts 1000, 2000 and 1500 with
    // ends 9000, 8000 and 9500 give 2000 to 8000.
    long start = Math.max(x.startTime, Math.max(y.startTime, z.startTime));
    long end = Math.min(x.endTime, Math.min(y.endTime, z.endTime));
    // A span where start equals end, a single shared instant, still counts.
    if (start > end) return null;
    Interval interval = new Interval();
    interval.startTime = start;
    interval.endTime = end;
    return interval;
  }

  static final class StdSeries {
    private Interval range;

    void add(long timestamp, double value) {
      // The negated test also rejects NaN, because any comparison with NaN is false.
      if (!(value > STD_THRESHOLD)) return;
      if (range == null || timestamp - range.endTime > MAX_GAP_MILLIS) {
        range = new Interval();
        range.startTime = timestamp;
      }
      range.endTime = timestamp;
    }

    // The latest stretch, or null before any reading above the threshold.
    Interval currentRange() {
      return range;
    }
  }
}
