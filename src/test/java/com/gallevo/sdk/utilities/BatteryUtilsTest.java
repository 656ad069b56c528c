/*
 * Checks that BatteryUtils.batteryPercent turns the level and scale extras of a battery intent
 * into a percent, and gives -1 when the scale is missing; Robolectric supplies working Intent
 * extras on the JVM.
 */
package com.gallevo.sdk.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryUtilsTest {
  @Test
  public void percentFromBatteryChangedExtras() {
    Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 37)
        .putExtra(BatteryManager.EXTRA_SCALE, 50);
    // A level of 37 on a scale of 50 is 74 percent.
    assertEquals(74, BatteryUtils.batteryPercent(intent));
    assertEquals(-1, BatteryUtils.batteryPercent(new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 37)));
  }
}
