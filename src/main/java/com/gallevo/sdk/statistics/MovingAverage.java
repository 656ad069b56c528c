/*
 * Sliding-window means over a list of doubles, with an optional padded form that brings the output
 * back to the input length. The constructor rejects windows of zero or less.
 */
package com.gallevo.sdk.statistics;

import java.util.ArrayList;
import java.util.List;

public final class MovingAverage {
  public int windowSize;

  public MovingAverage(int windowSize) {
    if (windowSize <= 0) {
      throw new IllegalArgumentException(
          String.format("Window size cannot be <=0. %d", windowSize));
    }
    this.windowSize = windowSize;
  }

  /**
   * Returns null for a null or empty list.
   */
  public static Double mean(List<Double> data) {
    Double mean = null;
    if (data != null && data.size() != 0) {
      double sum = 0;

      for (Double value : data) {
        sum += value;
      }
      mean = sum / data.size();
    }
    return mean;
  }

  public List<Double> movingAverage(List<Double> data) {
    List<Double> result = new ArrayList<>();
    // A list shorter than the window gives an empty result.
    if (data.size() >= windowSize) {
      for (int i = 0; i <= data.size() - windowSize; i++) {
        Double avg = mean(data.subList(i, i + windowSize));
        result.add(avg);
      }
    }
    return result;
  }

  // Returns the input unchanged when it is shorter than the window.
  public List<Double> paddedMovingAverage(List<Double> data) {
    List<Double> rollingAverage = movingAverage(data);
    if (!rollingAverage.isEmpty()) {
      double startValue = rollingAverage.get(0);
      double endValue = rollingAverage.get(rollingAverage.size() - 1);
      // Pads floor((w-1)/2) copies at the front and ceil((w-1)/2) at the end, w - 1 in total, so n
      // - w + 1 means grow back to n values; for w = 4 that is one copy at the front and two at
      // the end.
      for (int i = 0; i < (int) Math.floor((windowSize - 1) / 2.0); i++) {
        rollingAverage.add(0, startValue);
      }
      for (int i = 0; i < (int) Math.ceil((windowSize - 1) / 2.0); i++) {
        rollingAverage.add(endValue);
      }
      return rollingAverage;
    }
    return data;
  }
}
