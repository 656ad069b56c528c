/*
 * A static facade the app calls. setup creates or fetches the single GallevoImpl and hands it the
 * configuration, the service class name and the callback; every other call looks the instance up
 * and delegates. Without an instance, actions return a logged SDK_NOT_SETUP error, getters return
 * null and isSetup returns false. teardown and wipeOut go straight to GallevoImpl statics and skip
 * the instance check.
 */
package com.gallevo.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;

import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.utilities.GallevoEventHelper;

/**
 * The SDK's entry point for apps. Each call fronts core.GallevoImpl; before setup has created it,
 * calls answer SDK_NOT_SETUP (getters answer null).
 */
public final class Gallevo {

  /**
   * Private, since the class holds only static calls.
   */
  private Gallevo() {
  }

  /**
   * The SDK key is authenticated with the server. The app's service gets the SDK's intents (drive
   * start, end, accident, ...); the callback gets the result. A new configuration replaces an
   * earlier one.
   */
  public static void setup(Context context, GallevoConfiguration configuration,
                           Class<? extends IntentService> intentServiceClass,
                           GallevoOperationCallback callback) {
    // getOrCreate builds the instance when none exists; only the class name is passed on, and a
    // null service class gives a null name instead of throwing.
    GallevoImpl.getOrCreate(context).setup(configuration,
        intentServiceClass != null ? intentServiceClass.getName() : null, callback, true);
  }

  public static void teardown(GallevoOperationCallback callback) {
    // Goes to GallevoImpl.shutdown without an instance check, so even before setup the callback's
    // answer comes from there.
    GallevoImpl.shutdown(callback);
  }

  public static GallevoOperationResult startDrive(String trackingId) {
    GallevoImpl impl = GallevoImpl.getInstance();
    // Reads the instance once into a local, so the null check and the call use the same object
    // even if teardown runs in between.
    return impl != null ? impl.startDrive(trackingId) : notSetup("call startDrive");
  }

  public static GallevoOperationResult stopDrive(String trackingId) {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.stopDrive(trackingId) : notSetup("call stopDrive");
  }

  public static GallevoOperationResult stopDrive() {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.stopDrive() : notSetup("call stopDrive");
  }

  public static GallevoOperationResult startSession(String sessionId) {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.startSession(sessionId) : notSetup("call startSession");
  }

  public static GallevoOperationResult stopSession() {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.stopSession() : notSetup("call stopSession");
  }

  public static GallevoOperationResult setGallevoDriveDetectionMode(
      GallevoDriveDetectionMode mode) {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.setGallevoDriveDetectionMode(mode)
        : notSetup("call setGallevoDriveDetectionMode");
  }

  public static GallevoOperationResult startForeground(int notificationId,
                                                       Notification notification) {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.startForeground(notificationId, notification)
        : notSetup("call startForeground");
  }

  public static GallevoOperationResult stopForeground(boolean removeNotification) {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.stopForeground(removeNotification)
        : notSetup("call stopForeground");
  }

  public static GallevoOperationResult sendDebugReport() {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.sendDebugReport() : notSetup("call send debug report");
  }

  /**
   * Deletes the SDK's preferences and databases.
   */
  public static GallevoOperationResult wipeOut(Context context) {
    // Static on GallevoImpl and given its own context, so it needs no set-up instance.
    return GallevoImpl.wipeOut(context);
  }

  public static GallevoOperationResult triggerMockAccident(GallevoAccidentConfidence confidence) {
    GallevoImpl impl = GallevoImpl.getInstance();
    // The message reads "Cannot trigger mock accident before setup.", without the "call" prefix
    // the other actions use.
    return impl != null ? impl.triggerMockAccident(confidence) : notSetup("trigger mock accident");
  }

  public static GallevoConfiguration getGallevoConfiguration() {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.getGallevoConfiguration() : null;
  }

  public static ActiveDriveInfo getActiveDriveInfo() {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.getActiveDriveInfo() : null;
  }

  public static GallevoState getGallevoState() {
    GallevoImpl impl = GallevoImpl.getInstance();
    return impl != null ? impl.getGallevoState() : null;
  }

  public static boolean isSetup() {
    GallevoImpl impl = GallevoImpl.getInstance();
    // False both when no instance exists and when the instance reports it is not set up.
    return impl != null && impl.isSetup();
  }

  /**
   * False for null, empty, or a value holding any of '?', ' ', '\\', '&', '/', ';', '#'. Driver,
   * tracking and session ids must pass it.
   */
  public static boolean isValidInputParameter(String param) {
    // For example "driver-1" passes, while "driver 1" and "a/b" fail on the space and the slash.
    return GallevoEventHelper.isValidInputParameter(param);
  }

  // Same code and wording as GallevoImpl's answer before setup.
  private static GallevoOperationResult notSetup(String what) {
    // Builds the message from what; for example "call startDrive" gives "Cannot call startDrive
    // before setup.". logFailure records the error before the result goes back to the caller.
    GallevoOperationResult result = GallevoOperationResult.createError(
        GallevoErrorCode.SDK_NOT_SETUP, "Cannot " + what + " before setup.");
    GallevoEventHelper.logFailure(result);
    return result;
  }
}
