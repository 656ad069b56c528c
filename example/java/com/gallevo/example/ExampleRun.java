/*
 * Boots ExampleApplication under Robolectric, whose onCreate starts SDK setup against a local
 * licence server. The server opens before the class runs and closes after it. The single test
 * drives the main looper until the setup callback sets ExampleApplication.answered.
 */
package com.gallevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallevo.sdk.testing.LocalServers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Runs the example app under Robolectric, with the vendor's key server played by the licence
 * stand-in (stubs/licence), which refuses every key: its onCreate sets the SDK up, and this waits
 * until the SDK has answered (ExampleApplication prints the answer). Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
// The JVM's own TLS, which the licence stand-in's certificate is trusted in before the app starts.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleRun {
  private static AutoCloseable licenceServer;

  @Test
  public void setUpAndPrintTheAnswer() throws Exception {
    // Polls at most 600 times with 50 ms sleeps, roughly 30 seconds plus idle time, and ends the
    // wait whether or not an answer came.
    for (int i = 0; i < 600 && !ExampleApplication.answered; i++) {
      // Runs tasks posted to the main looper so callbacks queued for the main thread can fire.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  // Before the app starts, which is before each test.
  @BeforeClass
  public static void startLicenceServer() throws Exception {
    licenceServer = LocalServers.licence();
  }

  @AfterClass
  public static void stopLicenceServer() throws Exception {
    licenceServer.close();
  }
}
