package com.gallevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric: its onCreate sets the SDK up, and this waits until the
 * SDK has answered (ExampleApplication prints the answer). Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
  @Test
  public void setUpAndPrintTheAnswer() throws InterruptedException {
    for (int i = 0; i < 600 && !ExampleApplication.answered; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}
