/*
 * Holds sample and positive counts; getRatio divides positives by samples, returning 0.0 when no
 * samples are counted.
 */
package com.gallevo.sdk.drive;

public final class RatioCounter {

  public RatioCounter() {
    sampleCount = 0;
    positiveCount = 0;
    lastResult = -2;
  }

  int sampleCount = 0;
  int positiveCount = 0;
  int lastResult = -2;

  final double getRatio() {
    if (sampleCount == 0) {
      return 0.0;
    }
    return (double) positiveCount / sampleCount;
  }
}
