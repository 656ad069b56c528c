/*
 * Robolectric tests of the public Gallevo entry points. They cover input checks in setup, a setup
 * that reaches a local licence server and is refused, calls made before setup, the input-parameter
 * rule and wipeOut. Each test ends with GallevoImpl.shutdown so that SDK state from one test does
 * not reach the next.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.testing.LocalServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GallevoTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** The app's own service, as a host app passes it to setup. */
  public static class AppService extends IntentService {
    public AppService() {
      super("AppService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {}
  }

  @After
  public void tearDown() {
    // Runs after every test, whether or not setup succeeded.
    GallevoImpl.shutdown(null);
  }

  /** Runs setup off the main thread, where it answers synchronously. */
  private GallevoOperationResult setup(String driverId, String sdkKey) throws Exception {
    final GallevoConfiguration config =
        new GallevoConfiguration(driverId, sdkKey, null, GallevoDriveDetectionMode.AUTO_ON);
    final AtomicReference<GallevoOperationResult> answer = new AtomicReference<>();
    // The callback stores the result in the AtomicReference, and join makes that write visible to
    // this thread before it is read.
    Thread thread = new Thread(() -> Gallevo.setup(app, config, AppService.class, answer::set));
    thread.start();
    thread.join();
    return answer.get();
  }

  @Test
  public void setupRejectsBadDriverIdsAndAnEmptyKey() throws Exception {
    // 65 characters, which setup must reject as too long.
    char[] longId = new char[65];
    Arrays.fill(longId, 'a');
    assertEquals(GallevoErrorCode.INVALID_DRIVER_ID, setup("", "key").getErrorCode());
    assertEquals(GallevoErrorCode.INVALID_DRIVER_ID, setup("driver#1", "key").getErrorCode());
    assertEquals(GallevoErrorCode.INVALID_DRIVER_ID, setup(new String(longId), "key").getErrorCode());
    // A valid driver id with an empty key isolates the key check.
    assertEquals(GallevoErrorCode.INVALID_SDK_KEY, setup("driver-1", "").getErrorCode());
    assertFalse(Gallevo.isSetup());
  }

  @Test
  public void validInputEndsInTheLicenceRefusalWithSetupFailureBroadcast() throws Exception {
    GallevoOperationResult result;
    // The local licence server runs only inside this block; try-with-resources closes it once
    // setup has answered.
    try (AutoCloseable licenceServer = LocalServers.licence()) {
      result = setup("driver-1", "some-key");
    }
    assertEquals(GallevoErrorCode.INVALID_SDK_KEY, result.getErrorCode());
    assertFalse(Gallevo.isSetup());
    // Robolectric's shadow records every broadcast the app sent. Only the last one is checked, so
    // earlier broadcasts during setup do not matter.
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    assertEquals(app.getPackageName() + ".GALLEVO.SETUP_FAILURE",
        sent.get(sent.size() - 1).getAction());
  }

  @Test
  public void callsBeforeSetupAnswerSdkNotSetup() {
    // No setup runs in this test, and tearDown has shut the SDK down after every earlier test.
    assertEquals(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.startDrive("trip-1").getErrorCode());
    assertEquals(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.startSession("s-1").getErrorCode());
    assertEquals(GallevoErrorCode.SDK_NOT_SETUP,
        Gallevo.setGallevoDriveDetectionMode(GallevoDriveDetectionMode.AUTO_OFF).getErrorCode());
  }

  @Test
  public void inputParametersRejectReservedCharacters() {
    assertTrue(Gallevo.isValidInputParameter("driver-1_x.y"));
    // The last literal is a single backslash between a and b; null and the empty string must also
    // fail.
    for (String bad : new String[] {null, "", "a b", "a?b", "a&b", "a/b", "a;b", "a#b", "a\\b"}) {
      assertFalse(bad, Gallevo.isValidInputParameter(bad));
    }
  }

  @Test
  public void wipeOutDeletesOnlyTheSdksDatabases() {
    // The first name carries the SDK's database prefix followed by a driver id. The second belongs
    // to the host app and must survive.
    app.openOrCreateDatabase("com.gallevo.sdk.db.abcdefghijkl", 0, null).close();
    app.openOrCreateDatabase("app.db", 0, null).close();
    assertTrue(Gallevo.wipeOut(app).isSuccess());
    assertEquals(Arrays.asList("app.db"), Arrays.asList(app.databaseList()));
  }
}
