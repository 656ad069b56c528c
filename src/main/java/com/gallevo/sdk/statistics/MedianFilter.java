/*
 * Statistics helpers over lists of doubles: median, median absolute deviation, a sliding-window
 * median with edge padding, and a sum of circular angle distances. The static helpers stand alone,
 * and filter uses the window size given to the constructor.
 */
package com.gallevo.sdk.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MedianFilter {
  private int windowSize;

  public MedianFilter(int windowSize) {
    this.windowSize = windowSize;
  }

  /**
   * Returns null for a null or empty list and sorts a copy, leaving the caller's list unchanged.
   * An even-sized list averages its two middle values: [4, 1, 3, 2] sorts to [1, 2, 3, 4] and
   * gives (3 + 2) / 2 = 2.5.
   */
  public static Double median(List<Double> data) {
    Double median = null;
    if (data != null && data.size() != 0) {
      List<Double> sortedData = new ArrayList<>(data);
      Collections.sort(sortedData);
      if (sortedData.size() % 2 == 0) {
        median = (sortedData.get(sortedData.size() / 2) +
            sortedData.get(sortedData.size() / 2 - 1)) / 2;
      } else {
        median = sortedData.get(sortedData.size() / 2);
      }
    }
    return median;
  }

  public static Double medianAbsoluteDeviation(List<Double> data) {
    Double mad = null;
    if (data != null && data.size() != 0) {
      // MAD is the median of the absolute deviations from the median: [1, 2, 3, 10] has median
      // 2.5, deviations [1.5, 0.5, 0.5, 7.5], and MAD 1.0.
      double med = median(data);
      List<Double> absDiffs = new ArrayList<>();
      for (Double value : data) {
        absDiffs.add(Math.abs(value - med));
      }
      mad = median(absDiffs);
    }
    return mad;
  }

  // Returns the input unchanged when it is shorter than the window.
  public List<Double> filter(List<Double> data) {
    List<Double> result = new ArrayList<>();
    // A zero window returns an empty list, not the input.
    if (windowSize == 0) {
      return result;
    }
    if (data.size() >= windowSize) {
      // Produces n - w + 1 medians, one for each full window.
      for (int i = 0; i <= data.size() - windowSize; i++) {
        Double avg = median(data.subList(i, i + windowSize));
        result.add(avg);
      }

      double startValue = result.get(0);
      double endValue = result.get(result.size() - 1);
      // Each pass inserts startValue at the front and endValue just before the last element, which
      // already equals endValue. For n = 5 and w = 3, the three medians grow to five values, so an
      // odd window restores the input length.
      for (int i = 0; i < windowSize / 2; i++) {
        result.add(0, startValue);
        result.add(result.size() - 1, endValue);
      }
      return result;
    }
    return data;
  }

  public static double circularDistanceSum(double angleDegrees,
                                           double[] angles,
                                           int idxToExclude) {
    double distSum = 0.0;
    for (int i = 0; i < angles.length; i++) {
      if (i == idxToExclude) {
        continue; // Skip current angle for comparison.
      }
      // Takes the shorter way around the circle: 350 and 10 are 340 apart directly, and |340 -
      // 360| = 20 gives 20. An idxToExclude outside the array, such as -1, excludes nothing.
      distSum += Math.min(Math.abs(angleDegrees - angles[i]),
          Math.abs(Math.abs(angleDegrees - angles[i]) - 360));
    }
    return distSum;
  }
}
