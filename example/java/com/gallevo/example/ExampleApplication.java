/*
 * Sets the SDK up when the app process starts, with drive detection on and ExampleIntentService as
 * the receiver of SDK intents. setupGallevo logs and prints the asynchronous result, sets a
 * volatile flag that ExampleRun polls, and then passes the result to an optional caller callback.
 */
package com.gallevo.example;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;

/** A host app: sets the SDK up at launch, with its own service for the SDK's intents. */
public class ExampleApplication extends Application {
  static final String DRIVER_ID = "example-driver-1";
  // The key of your account with the SDK's vendor; setup checks it with the vendor's server.
  static final String SDK_KEY = "YOUR_SDK_KEY";
  /**
   * Written on whichever thread runs the setup callback and read by the polling test thread, hence
   * volatile; nothing resets it to false.
   */
  static volatile boolean answered;

  @Override
  public void onCreate() {
    super.onCreate();
    setupGallevo(this, DRIVER_ID, SDK_KEY, null);
  }

  /** Sets the SDK up, prints the result, then hands it on to callback (may be null). */
  public static void setupGallevo(Context context, String driverId, String sdkKey,
                                  final GallevoOperationCallback callback) {
    // Passing null attributes is allowed, because the configuration constructor replaces them with
    // default ones.
    GallevoConfiguration config = new GallevoConfiguration(
        driverId, sdkKey, null, GallevoDriveDetectionMode.AUTO_ON);
    Gallevo.setup(context, config, ExampleIntentService.class, new GallevoOperationCallback() {
      @Override
      public void onCompletion(GallevoOperationResult result) {
        String line = result.isSuccess() ? "Gallevo setup succeeded"
            : "Gallevo setup failed: " + result.getErrorCode() + " " + result.getErrorMessage();
        Log.i("ExampleApplication", line);
        System.out.println(line);
        answered = true;
        if (callback != null) {
          callback.onCompletion(result);
        }
      }
    });
  }
}
