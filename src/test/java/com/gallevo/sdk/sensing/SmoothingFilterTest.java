/*
 * Checks that SmoothingFilter yields gravity again after the accelerometer pauses, by filling its
 * window, moving the Robolectric clock six seconds on and filling it with a sample on another
 * axis.
 */
package com.gallevo.sdk.sensing;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmoothingFilterTest {
  /**
   * Feeds the same sample once per entry of WEIGHTS, so that every weighted slot holds it, and
   * returns the last output; for {0, 0, 9.81} the test expects the same direction at 9.80665,
   * standard gravity.
   */
  private static float[] fill(SmoothingFilter filter, float[] sample) {
    float[] gravity = null;
    for (int i = 0; i < SmoothingFilter.WEIGHTS.length; i++) {
      gravity = filter.filter(sample);
    }
    return gravity;
  }

  @Test
  public void accelerometerResumingAfterAPauseGivesGravityAgain() {
    SmoothingFilter filter = new SmoothingFilter();
    float[] flat = {0, 0, 9.81f};
    assertArrayEquals(new float[] {0, 0, 9.80665f}, fill(filter, flat), 1e-4f);

    // Six seconds without samples: the queued ones are dropped and the new ones fill it again.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
    assertArrayEquals(new float[] {9.80665f, 0, 0}, fill(filter, new float[] {9.81f, 0, 0}), 1e-4f);
  }
}
