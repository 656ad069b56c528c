/*
 * Brings the SDK up and down as a single process-wide object and routes every public call through
 * it. Setup checks Google Play services and the configuration and then authenticates, or reuses a
 * stored server payload. It decodes the SDK key and derives a per-driver id. Under the object's
 * lock it then builds one shared scheduled executor, the data point store, the upload scheduler,
 * the trip manager and the event receiver, starts GallevoService and sets the wakeup alarm. Public
 * operations check setupDone first and then delegate to those objects. Teardown releases them in a
 * fixed order, and called from the main thread both setup and teardown run in an AsyncTask.
 */
package com.gallevo.sdk.core;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoState;
import com.gallevo.sdk.messages.ErrorMessages;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.database.LameDuckManager;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.SdkLog;
import com.gallevo.sdk.data.SdkKey;
import com.gallevo.sdk.data.SensorAvailability;
import com.gallevo.sdk.data.TripPayload;
import com.gallevo.sdk.data.TripTracker;
import com.gallevo.sdk.detection.AccidentDetector;
import com.gallevo.sdk.detection.accident.AccidentRecord;
import com.gallevo.sdk.location.TripEventReceiver;
import com.gallevo.sdk.location.TripManager;
import com.gallevo.sdk.location.ValidityChecker;
import com.gallevo.sdk.location.WakeupAlarmManager;
import com.gallevo.sdk.services.GallevoService;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.upload.SqsUploader;
import com.gallevo.sdk.upload.UploadScheduler;
import com.gallevo.sdk.utilities.AndroidVersion;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.TripUtils;
import com.gallevo.sdk.utilities.GallevoEventHelper;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;

public final class GallevoImpl {

  /**
   * Process-wide instance. shutdown clears it only once teardown has reported back, so a later
   * getOrCreate builds a fresh object with no runtime state.
   */
  private static GallevoImpl instance = null;
  /**
   * Application context, so the singleton never holds on to the caller's Activity or Service.
   */
  private Context appContext;
  /**
   * Single-thread executor created anew on each setup and shared by the store, uploader, validity
   * checks, trip manager and LameDuckManagers; teardownInternal shuts it down and nulls it.
   */
  private ScheduledExecutorService executorService = null;
  private TripManager driveDetector = null;
  private DataPointStore driverStore = null;
  private SdkPreferences prefs = null;
  /**
   * The gate behind isSetup. doSetup sets it only after every runtime object exists, and
   * teardownInternal clears it before releasing them, so public methods never see half-built state
   * through it.
   */
  private boolean setupDone = false;
  private UploadScheduler tripUploader = null;
  private TripEventReceiver locationReceiver = null;

  /**
   * Creates the instance on the first call only. On later calls the context argument is ignored
   * and the existing object is returned.
   */
  public static GallevoImpl getOrCreate(Context context) {
    if (null == instance) {
      instance = new GallevoImpl(context);
    }
    return instance;
  }

  /**
   * Returns null before the first getOrCreate and again after a shutdown has completed.
   */
  public static GallevoImpl getInstance() {
    return instance;
  }

  /**
   * The wrapper clears the singleton only after teardown finishes and then forwards the result.
   * With no instance, success is reported at once on the calling thread.
   */
  public static void shutdown(final GallevoOperationCallback callback) {
    GallevoOperationCallback wrapper = new GallevoOperationCallback() {
      @Override
      public final void onCompletion(GallevoOperationResult result) {
        instance = null;
        if (callback != null) {
          callback.onCompletion(result);
        }
      }
    };

    if (instance != null) {
      instance.teardown(wrapper);
    } else {
      wrapper.onCompletion(GallevoOperationResult.createSuccess());
    }
  }

  private GallevoImpl(Context context) {
    this.appContext = context.getApplicationContext();
  }

  /**
   * Three paths. An unsupported Android version fails at once on the calling thread. A main-thread
   * call runs the work in SetupTask. Any other thread runs setup inline and gets its callback on
   * that same thread.
   */
  public final void setup(GallevoConfiguration gallevoConfiguration,
                          String serviceClassName,
                          GallevoOperationCallback callback,
                          boolean resetOnConfigChange) {
    if (!AndroidVersion.isAtLeastIceCreamSandwichMr1()) {
      // This is a phone we don't support. Set up fails straight off.
      GallevoOperationResult result =
          GallevoOperationResult.createError(
              GallevoErrorCode.ANDROID_VERSION_NOT_SUPPORTED,
              ErrorMessages.ANDROID_VERSION_NOT_SUPPORTED);
      GallevoEventHelper.logFailure(result);

      if (callback != null) {
        callback.onCompletion(result);
      }
    } else if (Looper.myLooper() == Looper.getMainLooper()) {
      // doSetup may make a network call to authenticate, so on the main thread it runs in an
      // AsyncTask and the callback is delivered later from onPostExecute.
      new SetupTask(
          appContext, gallevoConfiguration, serviceClassName, callback, resetOnConfigChange).execute();
    } else {
      // On a worker thread the blocking setup and the notification both happen before this method
      // returns.
      SetupResult setupResult =
          setupWithFallback(appContext, gallevoConfiguration, serviceClassName, resetOnConfigChange);
      notifySetupResult(appContext, callback, setupResult);
    }
  }

  /**
   * Wraps doSetup so that a failure leaves nothing half running. When doSetup fails early, for
   * example on an invalid driver id while a previous setup is still active, that running SDK is
   * torn down here too. With resetOnConfigChange this goes through stopSdk, which also clears
   * preferences and stops the service; otherwise only the runtime objects are released.
   */
  private SetupResult setupWithFallback(Context context,
                                     GallevoConfiguration gallevoConfiguration,
                                     String serviceClassName, boolean resetOnConfigChange) {
    SetupResult setup = doSetup(context, gallevoConfiguration, serviceClassName, resetOnConfigChange);
    if (!setup.result.isSuccess()) {
      synchronized (this) {
        // Do not leave sdk in a partially setup mode
        if (resetOnConfigChange) {
          stopSdk();
        } else {
          teardownInternal();
        }
      }
    }

    return setup;
  }

  /**
   * Steps run in order: Play services check, input validation, the same-configuration shortcut,
   * release of any previous setup, authentication, key decoding, id derivation, then construction
   * under the lock. Every failure logs through GallevoEventHelper and returns a SetupResult before
   * any field is touched.
   */
  private SetupResult doSetup(Context context,
                              GallevoConfiguration gallevoConfiguration,
                              String serviceClassName,
                              boolean resetOnConfigChange) {
    // Anything other than SUCCESS, for example a missing or disabled Play services install, ends
    // setup here.
    int playServicesStatus = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context);
    boolean isGooglePlayServicesAvailable = (ConnectionResult.SUCCESS == playServicesStatus);
    if (!isGooglePlayServicesAvailable) {
      GallevoOperationResult result;

      // Play services that need an update get their own error; any other failure reports
      // them as unavailable.
      if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ==
          GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)) {
        result = GallevoOperationResult.createError(
            GallevoErrorCode.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
            "Cannot setup gallevo SDK as Google Play Services version" +
            " installed on device needs to be updated.");
      } else {
        result = GallevoOperationResult.createError(
            GallevoErrorCode.GOOGLE_PLAY_SERVICES_UNAVAILABLE,
            "Cannot setup Gallevo SDK as Google Play services is not available on this device.");
      }
      GallevoEventHelper.logFailure(result);

      return new SetupResult(result);
    }

    // The driver id must be non-null, non-empty, free of the characters isValidInputParameter
    // rejects and at most 64 characters, so a 65-character id fails. The SDK key is only checked
    // for presence here; whether it is valid is decided by authentication further down.
    GallevoOperationResult result;
    if ((gallevoConfiguration.getDriverId() == null) ||
        "".equals(gallevoConfiguration.getDriverId())) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_DRIVER_ID,
          "Invalid value supplied for driver id. " +
          "It should be a non null, non empty string which uniquely identifies this driver " +
          "for this application");
    } else if (!GallevoEventHelper
        .isValidInputParameter(gallevoConfiguration.getDriverId())) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_DRIVER_ID,
          "Not a valid driver Id, cannot continue. " +
          "Please look at Gallevo.isValidInputParameter(String) for list of " +
          "disallowed characters in driverId");
    } else if (gallevoConfiguration.getDriverId().length() > 64) {
      result = GallevoOperationResult
          .createError(GallevoErrorCode.INVALID_DRIVER_ID,
              "driverId cannot be longer than 64 characters.");
    } else {
      String sdkKey = gallevoConfiguration.getSdkKey();
      if ((sdkKey == null) || "".equals(sdkKey)) {
        result = GallevoOperationResult.createError(
            GallevoErrorCode.INVALID_SDK_KEY,
            "Not a valid sdk key, cannot continue. To get your key, please sign up at " +
            "https://developers.sdk-vendor.example." +
            ".  If you have already signed up, ensure that you are using the SDK key from your " +
            "account and not the Analytics API key for SDK setup.");
      } else {
        result = GallevoOperationResult.createSuccess();
      }
    }

    if (!result.isSuccess()) {
      GallevoEventHelper.logFailure(result);
      return new SetupResult(result);
    }

    synchronized (this) {
      // The configuration last saved to preferences, compared with the new one to pick between
      // refreshing, resetting or rebuilding.
      GallevoConfiguration oldConfig =
          SdkPreferences.from(context).getConfiguration();

      // If the new configuration is same as old configuration, only refresh the intent service
      if (isSetup() && oldConfig != null && gallevoConfiguration.equals(oldConfig)) {
        // Same configuration on a live setup: nothing is rebuilt and no authentication happens;
        // only the target service class name is swapped in the receiver and in preferences.
        Logger.debug("Gallevo is already setup for this driver Id.");
        if (this.locationReceiver != null) {
          this.locationReceiver.setServiceClassName(serviceClassName);
        }
        SdkPreferences.from(this.appContext).setAppIntentService(serviceClassName);
        return new SetupResult(GallevoOperationResult.createSuccess());
      }

      // If SDK was already previously setup with a different configuration, and the clients wants
      // to setup a new configuration, tear down the old SDK and set up a new one
      if (isSetup() && oldConfig != null && !gallevoConfiguration.equals(oldConfig)
          && resetOnConfigChange) {
        // stopSdk releases the runtime objects and also stops the service, cancels the alarm and
        // clears saved preferences before the rebuild below.
        Logger.debug("Gallevo is setup already with a different configuration. "
                + "Tearing it down and re-initializing");
        this.stopSdk();

        // fall through and set up the SDK with the new configuration
      } else if (isSetup()) {
        // Without a reset the preferences stay, but the old runtime objects are still released
        // before new ones replace them.
        teardownInternal();
      }
    }

    // ANDROID_ID is used as the installation id. It feeds authentication, the derived user id, the
    // driver state hash and the validity checker.
    String installationId =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    // Local variable that shadows the field; the field only gets this object at the start of the
    // final locked block.
    SdkPreferences prefs = SdkPreferences.from(context);
    // Authenticate again unless the saved preferences are of config version 2, hold the same
    // configuration and a previous authentication.
    boolean authRequired = (prefs.getConfigVersion() != 2);
    // Example: with config version 1 authentication always runs. With version 2 and an equal saved
    // configuration it runs only if no last authentication is stored. With version 2 and a
    // different or missing configuration it runs as well.
    if (!authRequired) {
      GallevoConfiguration savedConfig = prefs.getConfiguration();
      authRequired =
          savedConfig != null && gallevoConfiguration.equals(savedConfig) ?
              prefs.getLastAuthentication() == null : true;
    }

    AuthResult authResult = null;
    if (authRequired) {
      // Network round trip with the configuration and installation id; the status code and payload
      // it returns are checked below.
      authResult = GallevoEventHelper.authenticate(
          gallevoConfiguration,
          installationId);
      authResult.cached = true;
    } else {
      // Reuses the stored server payload with a synthetic 200 status so that it passes the same
      // checks as a fresh response. If nothing is stored, authResult stays null and is treated as
      // an invalid key below.
      TripPayload tripPayload = prefs.getSdkConfig();
      if (tripPayload != null) {
        authResult = new AuthResult(tripPayload , HttpURLConnection.HTTP_OK);
        authResult.cached = false;
      }
    }

    // Both a missing result and an HTTP 401 are reported as an invalid SDK key.
    if (authResult == null || authResult.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_SDK_KEY,
          "Not a valid sdk key, cannot continue. To get your key, please sign up at " +
          "https://developers.sdk-vendor.example." +
          ".  If you have already signed up, ensure that you are using the SDK key from your " +
          "account and not the Analytics API key for SDK setup.");
      GallevoEventHelper.logFailure(result);
      return new SetupResult(result);
    }

    // Any other status that is not 200, such as 403 or 500, is reported as a network problem
    // instead of a key problem.
    if (authResult.statusCode != HttpURLConnection.HTTP_OK) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.NETWORK_NOT_AVAILABLE,
          "Cannot setup on device as network connectivity is unavailable or is flaky. " +
          "Gallevo setup requires network connectivity. " +
          "Try again after connecting the device to a reliable network. " +
          "Contact support@sdk-vendor.example if problem persists.");
      GallevoEventHelper.logFailure(result);
      return new SetupResult(result);
    }

    // The payload carries an encoded key with the application id, queue name and upload
    // credentials; null means it could not be parsed.
    SdkKey sdkKey = SdkKey.decode(authResult.payload.encodedSdkKey);
    if (sdkKey == null) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_SDK_KEY,
          "Unable to parse SDK key. Please contact support@sdk-vendor.example if issue persists.");
      GallevoEventHelper.logFailure(result);
      return new SetupResult(result);
    }

    if (sdkKey.queueName == null || "".equals(sdkKey.queueName)) {
      // Fall back to the application id
      sdkKey.queueName = sdkKey.applicationId;
    }

    // Digest over package name, application id, driver id and installation id. It names the data
    // point store and uploader and is the name migrateOtherDatabases skips, so a change to any
    // input starts a new database and hands the old one to a LameDuckManager.
    String uniqueUserId = GallevoEventHelper.computeDigest(context.getPackageName(),
        sdkKey.applicationId, gallevoConfiguration.getDriverId(), installationId);

    if (uniqueUserId == null || "".equals(uniqueUserId)) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.GALLEVO_SDK_ERROR,
          "Driver Id could not be computed. Driver id: "
              + gallevoConfiguration.getDriverId());
      GallevoEventHelper.logFailure(result);
      return new SetupResult(result);
    }

    Logger.info("Created new id : " + uniqueUserId);

    // Built from the decoded key and shared by the main uploader and every LameDuckManager created
    // during migration.
    BasicAWSCredentials awsCredentials = new BasicAWSCredentials(
        sdkKey.accessKey, sdkKey.secretKey);

    // Everything that writes shared fields happens under the lock, with setupDone set last so
    // public methods stay rejected until construction is complete.
    synchronized (this) {
      this.prefs = prefs;
      
      // The saved configuration here is what the next setup compares against for its shortcut and
      // its authentication decision.
      this.prefs.saveConfiguration(gallevoConfiguration);
      this.prefs.userId = uniqueUserId;
      // Persists the authentication response, so a later setup with the same configuration can
      // take the stored-payload path.
      this.prefs.onAuthenticationResponse(authResult);
      this.prefs.setAppIntentService(serviceClassName);
      // One worker thread, so all tasks scheduled by these components run one after another.
      executorService = new ScheduledThreadPoolExecutor(1);
      driverStore = new DataPointStore(context, executorService, uniqueUserId);

      String applicationId = sdkKey.applicationId;
      SensorAvailability sensorAvailability = SensorAvailability.detect(context);

      if (this.prefs.savedDriverStateHash == null) {
        // On first use the hash is read from the raw preference key, so a value saved there
        // earlier is still compared.
        this.prefs.savedDriverStateHash = this.prefs.get("last_saved_driver_key");
      }
      String oldStateHash = this.prefs.savedDriverStateHash;
      // XOR of the hashCodes of application id, installation id, driver id, driver attributes and
      // sensor availability, kept as a decimal string such as "-1234567". It changes when any of
      // these inputs changes.
      String newStateHash = String.valueOf(applicationId.hashCode() ^ installationId.hashCode() ^
        gallevoConfiguration.getDriverId().hashCode() ^
        gallevoConfiguration.getDriverAttributes().hashCode() ^
          sensorAvailability.hashCode());

      // Save a driver point when the driver's state changed
      if (!newStateHash.equals(oldStateHash)) {
        // A driver record is queued only when the hash changed, so repeated setups with an
        // unchanged driver and device do not queue duplicate records.
        Driver driver = new Driver();
        driver.applicationId = applicationId;
        driver.installationId = installationId;
        driver.timestamp = (new Date()).getTime();
        driver.userId = gallevoConfiguration.getDriverId();
        GallevoDriverAttributes driverAttributes = gallevoConfiguration.getDriverAttributes();
        if (driverAttributes != null) {
          driver.groupId = driverAttributes.getGroup();
          driver.attributes = driverAttributes.getJsonForUpload();
        }

        // Device info becomes a JSON object with a single "sensors" entry, serialized through
        // Gson.
        HashMap<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("sensors", sensorAvailability.sensors);
        driver.deviceInfo = new Gson().toJsonTree(deviceInfo).getAsJsonObject().toString();
        Logger.info("Saving driver point");
        driverStore.queuePoint(driver);
        // The new hash is stored only after the point is queued, so the next setup compares
        // against this state.
        this.prefs.setSavedDriverStateHash(newStateHash);
      }

      // The upload scheduler drains driverStore on the shared executor and sends through
      // SqsUploader to the key's queue, which falls back to the application id when the key names
      // no queue.
      tripUploader = new UploadScheduler(
          context,
          new SqsUploader(
              sdkKey.applicationId,
              uniqueUserId,
              gallevoConfiguration.getDriverId(),
              sdkKey.queueName,
              awsCredentials),
          executorService,
          uniqueUserId,
          driverStore);

      // Periodic validity checks are placed on the same executor and stop when teardownInternal
      // shuts it down.
      ValidityChecker.scheduleChecks(executorService, this.prefs,
          new ValidityChecker(appContext, gallevoConfiguration, installationId));

      // The trip manager receives the store, uploader and executor, so trips it records are
      // written and uploaded through the same pipeline.
      driveDetector =
          new TripManager(
              context,
              gallevoConfiguration.getGallevoDriveDetectionMode(),
              driverStore,
              tripUploader,
              executorService);

      locationReceiver = new TripEventReceiver(appContext, serviceClassName);
      TripEventReceiver receiver = this.locationReceiver;
      if (!receiver.isRegistered) {
        // lastWifiState and lastLocationMode are seeded with current values before the receiver
        // starts getting broadcasts.
        receiver.lastWifiState =
            ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getWifiState();
        receiver.lastLocationMode = receiver.getLocationMode();
        Logger.info("Location mode state init to %d", receiver.lastLocationMode);
        // Registered twice: with LocalBroadcastManager for in-app trip events and with the context
        // for connectivity changes. teardownInternal undoes both registrations.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(receiver, TripEventReceiver.createTripFilter());
        context.registerReceiver(receiver, TripEventReceiver.createConnectivityFilter());
        receiver.isRegistered = true;
      }
      
      // Runs after driverStore exists and uses the shared executor, so old databases are handled
      // alongside the current one.
      migrateOtherDatabases(context, sdkKey, uniqueUserId, awsCredentials);

      setupDone = true;
      Logger.info("Sdksetup set to true.");

      // Starts the long-running service with no extras; startForeground and stopForeground later
      // send extras to the same service.
      context.startService(new Intent(context, GallevoService.class));
      Logger.debug("Gallevo is setup.");

      // No drive exists yet at this point, so the alarm depends only on whether the mode is
      // AUTO_ON; trip recovery happens later in notifySetupResult.
      applyDetectionMode(gallevoConfiguration.getGallevoDriveDetectionMode(), false);
    }

    return new SetupResult(GallevoOperationResult.createSuccess());
  }

  /**
   * Starts a LameDuckManager for each SDK database other than the current one.
   *
   * @param context Application context.
   * @param sdkKey Sdk Key for this driver.
   * @param uniqueUserId DatabaseID
   * @param awsCredentials AWS Credentials for uploader.
   */
  private void migrateOtherDatabases(Context context, SdkKey sdkKey, String uniqueUserId,
      AWSCredentials awsCredentials) {
    // For example, after a driver id change the database named for the old id is found here and
    // given its own LameDuckManager. The managers are not kept in fields.
    String[] databaseFiles = context.databaseList();
    for (String databaseFile : databaseFiles) {
      String dbName = DataPointStore.extractDbName(databaseFile);
      // An empty name means the file is not an SDK database. The current user's database is
      // skipped because driverStore already owns it.
      if ("".equals(dbName) || uniqueUserId.equals(dbName)) {
        continue;
      }
      new LameDuckManager(context, sdkKey, executorService, dbName, awsCredentials);
    }
  }


  /**
   * The order is fixed: callback first, then a global broadcast, then (on success only) local
   * broadcasts that prime the receiver with the current location state, then trip recovery. For
   * package "com.example.app" the broadcast action is "com.example.app.GALLEVO.SETUP_SUCCESS" or
   * "com.example.app.GALLEVO.SETUP_FAILURE".
   */
  private void notifySetupResult(Context context, GallevoOperationCallback callback, SetupResult setupResult) {
    // The callback runs first, on whatever thread calls this method: the main thread via
    // SetupTask, or the setup caller's thread otherwise.
    if (callback != null) {
      callback.onCompletion(setupResult.result);
    }

    String packageName = context.getPackageName();
    String targetIntent = setupResult.result.isSuccess() ? packageName + ".GALLEVO.SETUP_SUCCESS" :
      packageName + ".GALLEVO.SETUP_FAILURE";
    context.sendBroadcast(new Intent(targetIntent));

    // The local broadcasts are only sent on success, since only then is a receiver registered to
    // get them.
    if (setupResult.result.isSuccess()) {
      LocalBroadcastManager bm = LocalBroadcastManager.getInstance(appContext);
      Intent locationIntent = new Intent("kLocationSettingsChanged");
      bm.sendBroadcast(locationIntent);

      // Runtime permissions exist only from Marshmallow on, so the permission state broadcast is
      // sent only there.
      if (AndroidVersion.isAtLeastMarshmallow()) {
        boolean hasFineLocationPermission = AndroidVersion.checkPermission(appContext,
            "android.permission.ACCESS_FINE_LOCATION");
        Intent permissionIntent = new Intent("kLocationPermissionChanged");
        permissionIntent.putExtra("kLocationPermissionState", hasFineLocationPermission);
        bm.sendBroadcast(permissionIntent);
      }

      // Trip recovery runs last, after the receiver has been given the current location settings
      // and permission state.
      driveDetector.recoverTrip();
    }
  }

  /**
   * The notification id and Notification travel as intent extras; GallevoService reads them when
   * it handles the start command.
   */
  public final synchronized GallevoOperationResult startForeground(int notificationId, Notification notification) {
    GallevoOperationResult result;
    if (!isSetup()) {
      result = GallevoOperationResult.createError(
        GallevoErrorCode.SDK_NOT_SETUP,
        "Cannot call startForeground before setup.");
      GallevoEventHelper.logFailure(result);
    } else {
      Intent intent = new Intent(appContext, GallevoService.class);
      intent.putExtra("foreground_notification_id", notificationId);
      intent.putExtra("foreground_notification", notification);
      appContext.startService(intent);
      Logger.info("GallevoImpl: Started foreground service");
      result = GallevoOperationResult.createSuccess();
    }
    return result;
  }

  /**
   * Uses the same service start path, with flags that ask the service to leave the foreground and,
   * optionally, remove its notification.
   */
  public final synchronized GallevoOperationResult stopForeground(boolean removeNotification) {
    GallevoOperationResult result;
    if (!isSetup()) {
      result = GallevoOperationResult.createError(
        GallevoErrorCode.SDK_NOT_SETUP,
        "Cannot call stopForeground before setup.");
      GallevoEventHelper.logFailure(result);
    } else {
      Intent intent = new Intent(appContext, GallevoService.class);
      intent.putExtra("should_stop_foreground_service", true);
      intent.putExtra("should_remove_notification",
        removeNotification);
      appContext.startService(intent);
      Logger.info("GallevoImpl: Stopped foreground service");
      result = GallevoOperationResult.createSuccess();
    }
    return result;
  }

  /**
   * On the main thread the lock is held only while TeardownTask is queued, and stopSdk takes it
   * again in the background. On other threads teardown and the callback both run inline.
   */
  private synchronized void teardown(GallevoOperationCallback callback) {
    // Teardown runs in the background when called from the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      new TeardownTask(callback).execute();
    } else {
      notifyCallback(callback, stopSdk());
    }
  }

  /**
   * Returns success without doing anything if not set up, so repeated teardowns all report
   * success. Otherwise the order is: release runtime objects, cancel the alarm through AUTO_OFF,
   * stop the service, then clear preferences.
   */
  private synchronized GallevoOperationResult stopSdk() {
    GallevoOperationResult result;

    if (!isSetup()) {
      Logger.info("Calling teardown: SDK not setup or already torn down.");
      result = GallevoOperationResult.createSuccess();
    } else {
      SdkLogger.log(
          SdkLog.newSdkLog(SdkLog.LogLevel.INFO,
          "SDK teardown",
          getClass().getSimpleName(),
          "teardown"));

      this.teardownInternal();
      this.applyDetectionMode(GallevoDriveDetectionMode.AUTO_OFF, false);
      appContext.stopService(new Intent(appContext, GallevoService.class));

      // After the clear the field is set to null, so anything that reads prefs needs a new setup
      // first.
      prefs.clear();
      prefs = null;
      Logger.debug("Gallevo is torn down.");
      result = GallevoOperationResult.createSuccess();
    }

    return result;
  }

  private static void notifyCallback(GallevoOperationCallback callback,
                                     GallevoOperationResult result) {
    if (callback != null) {
      callback.onCompletion(result);
    }
  }

  /**
   * Clears setupDone first so that isSetup is false during release. The uploader, trip manager,
   * receiver and store go before the executor they were all built on, and persisted preferences
   * are left to the caller.
   */
  private void teardownInternal() {
    if (!isSetup()) {
      Logger.info("Calling teardownInternal: SDK not setup or already torn down.");
    } else {
      this.setupDone = false;

      tripUploader.cancelCycles();
      tripUploader = null;

      driveDetector.stop();
      driveDetector = null;

      TripEventReceiver receiver = this.locationReceiver;
      if (receiver.isRegistered) {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        appContext.unregisterReceiver(receiver);
        receiver.isRegistered = false;
      }
      locationReceiver = null;

      // The forced flush writes out queued points before the store shuts down.
      this.driverStore.flushIfDue(true);
      this.driverStore.shutdown();
      driverStore = null;

      // shutdownNow interrupts the running task and drops queued ones, including scheduled
      // validity checks and uploads.
      executorService.shutdownNow();
      executorService = null;

      SdkPreferences.reset();
    }
  }

  /**
   * The mode goes to the trip manager, then to the alarm, then into the saved configuration, so
   * the next setup with this configuration starts in the same mode.
   */
  public final synchronized GallevoOperationResult setGallevoDriveDetectionMode(
      GallevoDriveDetectionMode mode) {

    GallevoOperationResult result;

    if (!isSetup()) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          String.format("Cannot call setGallevoDriveDetectionMode before setup."));
      GallevoEventHelper.logFailure(result);
      return result;
    }

    Logger.info("Setting driveDetectionMode to %s", mode.name());
    driveDetector.setDetectionMode(mode);
    // An active drive keeps the wakeup alarm set even when the new mode is AUTO_OFF.
    applyDetectionMode(mode, driveDetector.activeDrive != null);
    GallevoConfiguration gallevoConfiguration = this.getGallevoConfiguration();
    if (gallevoConfiguration == null) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.GALLEVO_SDK_ERROR,
          "Something bad happened. Gallevo SDK is in inconsistent state. " +
          "Contact support@sdk-vendor.example if problem persists.");
      GallevoEventHelper.logFailure(result);
      return result;
    }

    gallevoConfiguration.setDriveDetectionMode(mode);
    this.prefs.saveConfiguration(gallevoConfiguration);
    result = GallevoOperationResult.createSuccess();
    return result;
  }

  /**
   * Validates the id and truncates it to 64 characters, so a 100-character id is stored as its
   * first 64. A different stored tracking id is stopped first. Passing the same id again calls
   * startManualDrive again.
   */
  public final synchronized GallevoOperationResult startDrive(String trackingId) {
    GallevoOperationResult result;

    if (!isSetup()) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          String.format("Cannot call startDrive before setup."));
      GallevoEventHelper.logFailure(result);
    } else if (trackingId == null || "".equals(trackingId)) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_TRACKING_ID,
          String.format("Tracking id of a drive cannot be null or empty."));
      GallevoEventHelper.logFailure(result);
    } else if (!GallevoEventHelper.isValidInputParameter(trackingId)) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_TRACKING_ID,
          String.format("Not a valid tracking id. " +
                        "Please look at Gallevo.isValidInputParameter(String) for list of " +
                        "disallowed characters in tracking id."));
      GallevoEventHelper.logFailure(result);
    } else {
      trackingId = trackingId.substring(0, Math.min(trackingId.length(), 64));
      if (driveDetector != null) {
        String oldTrackingId = this.prefs.getTrackingId();
        if (oldTrackingId != null && !oldTrackingId.equals(trackingId)) {
          // stop the drive associated with oldTrackingId so that we can
          // start a new drive for newTrackingId
          stopDrive(oldTrackingId);
        }

        driveDetector.startManualDrive(trackingId);
        // Passing true sets the wakeup alarm for as long as the manual drive runs, whatever the
        // detection mode.
        applyDetectionMode(prefs.getConfiguration().getGallevoDriveDetectionMode(), true);
        this.prefs.setTrackingId(trackingId);
        Logger.info("Starting drive with tracking id : " + trackingId);
      }
      result = GallevoOperationResult.createSuccess();
    }
    return result;
  }

  /**
   * Stops the drive under the stored tracking id. If no tracking id is stored it still returns
   * success and changes nothing.
   */
  public final synchronized GallevoOperationResult stopDrive() {
    GallevoOperationResult result;

    if (!isSetup()) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          String.format("Cannot call stopDrive before setup."));
      GallevoEventHelper.logFailure(result);
    } else {
      if (driveDetector != null) {
        String trackingId = this.prefs.getTrackingId();
        if (trackingId != null && !"".equals(trackingId)) {
          stopDrive(trackingId);
        }
      }
      result = GallevoOperationResult.createSuccess();
    }
    return result;
  }

  /**
   * The id is truncated the same way startDrive truncates, so a 70-character id given to both
   * calls matches the stored 64-character form. A mismatch returns an error and leaves the drive
   * running.
   */
  public final synchronized GallevoOperationResult stopDrive(String trackingId) {
    GallevoOperationResult result;

    if (!isSetup()) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          String.format("Cannot call stopDrive before setup."));
      GallevoEventHelper.logFailure(result);
    } else if (trackingId == null || "".equals(trackingId)) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_TRACKING_ID,
          String.format("Tracking id of a drive cannot be null or empty."));
      GallevoEventHelper.logFailure(result);
    } else {
      trackingId = trackingId.substring(0, Math.min(trackingId.length(), 64));
      if (driveDetector != null) {
        String oldTrackingId = this.prefs.getTrackingId();
        if (oldTrackingId == null || !oldTrackingId.equals(trackingId)) {
          result = GallevoOperationResult.createError(
              GallevoErrorCode.INVALID_TRACKING_ID,
              String.format("Tracking Id sent to stopDrive does not match the trackingId sent to " +
                  "startDrive. This is a no-op."));
          GallevoEventHelper.logFailure(result);
          return result;
        }
        driveDetector.stopManualDrive();
        // After the manual drive ends the alarm follows the configured mode again: kept for
        // AUTO_ON, cancelled otherwise.
        applyDetectionMode(
            prefs.getConfiguration().getGallevoDriveDetectionMode(),
            false);
        Logger.info("Stopping manual drive");
        this.prefs.setTrackingId(null);
      }
      result = GallevoOperationResult.createSuccess();
    }
    return result;
  }

  /**
   * Same validation and 64-character truncation as tracking ids. The session id is only written to
   * preferences, and only when a trip manager exists.
   */
  public final synchronized GallevoOperationResult startSession(String sessionId) {
    GallevoOperationResult result;

    if (!isSetup()) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          String.format("Cannot call startSession before setup."));
      GallevoEventHelper.logFailure(result);
    } else if (sessionId == null || "".equals(sessionId)) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_SESSION_ID,
          String.format("Session id cannot be null or empty."));
      GallevoEventHelper.logFailure(result);
    } else if (!GallevoEventHelper.isValidInputParameter(sessionId)) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.INVALID_SESSION_ID,
          String.format("Not a valid session id. " +
              "Please look at Gallevo.isValidInputParameter(String) for list of " +
              "disallowed characters in session id."));
      GallevoEventHelper.logFailure(result);
    } else {
      sessionId = sessionId.substring(0, Math.min(sessionId.length(), 64));
      if (driveDetector != null) {
        Logger.info("Starting session with id : " + sessionId);
        this.prefs.setSessionId(sessionId);
      }
      result = GallevoOperationResult.createSuccess();
    }
    return result;
  }

  /**
   * Clears the stored session id; with no active session it still returns success.
   */
  public final synchronized GallevoOperationResult stopSession() {
    GallevoOperationResult result;
    if (!isSetup()) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          String.format("Cannot call stopSession before setup."));
      GallevoEventHelper.logFailure(result);
    } else {
      if (driveDetector != null) {
        Logger.info("Stopping session");
        this.prefs.setSessionId(null);
      }
      result = GallevoOperationResult.createSuccess();
    }
    return result;
  }

  public final synchronized boolean isSetup() {
    return this.setupDone;
  }

  /**
   * No-op that always reports success.
   *
   * @return GallevoOperationResult success.
   */
  public final synchronized GallevoOperationResult noOp() {
    return GallevoOperationResult.createSuccess();
  }

  /**
   * Records the request time in preferences, then asks the upload scheduler for an immediate
   * upload. Unlike other methods, a call before setup returns the error without logging it.
   */
  public final synchronized GallevoOperationResult sendDebugReport() {
    GallevoOperationResult result;
    if (isSetup()) {
      long now = (new Date()).getTime();
      SdkPreferences.from(appContext).setDebugTimestamp(now);
      tripUploader.uploadNow();
      result = GallevoOperationResult.createSuccess();
    } else {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          String.format("Cannot call send debug report before setup."));
    }
    return result;
  }

  /**
   * Static and independent of the instance: it clears preferences and deletes every database whose
   * name has the SDK prefix, but it does not stop a running setup.
   */
  public static synchronized GallevoOperationResult wipeOut(Context context) {
    SdkPreferences.from(context.getApplicationContext()).clear();
    String[] databaseNames = context.getApplicationContext().databaseList();

    for (String databaseName : databaseNames) {
      if (databaseName.startsWith("com.gallevo.sdk.db.")) {
        context.getApplicationContext().deleteDatabase(databaseName);
      }
    }

    return GallevoOperationResult.createSuccess();
  }

  /**
   * Needs a completed setup and an active drive with at least one GPS point. A mock AccidentInfo
   * is built from the last point, the trip start and preferences, wrapped in a record with empty
   * sensor failures and scores, and passed to a new AccidentDetector as an Accident event.
   */
  public final synchronized GallevoOperationResult triggerMockAccident(
      GallevoAccidentConfidence confidence) {
    GallevoOperationResult result = null;
    if (!isSetup()) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.SDK_NOT_SETUP,
          String.format("Cannot trigger mock accident before setup."));
    } else if (driveDetector.activeDrive == null) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.MOCK_ACCIDENT_ERROR,
          "No trip in progress.");
    }

    if (result != null) {
      GallevoEventHelper.logFailure(result);
      return result;
    }

    Logger.info("Trigerring mock accident with confidence %s", confidence.name());
    long accidentTimeMillis = (new Date()).getTime();
    GPS lastGPS = driveDetector.activeDrive.lastPoint;
    if (lastGPS == null) {
      result = GallevoOperationResult.createError(
          GallevoErrorCode.MOCK_ACCIDENT_ERROR,
          "No GPS points found. Ensure that High accuracy mode is enabled in Location Settings on this device.");
      GallevoEventHelper.logFailure(result);
      return result;
    }

    JSONObject sensorFailures = new JSONObject();
    HashMap<String, Double> scores = new HashMap<>();
    AccidentInfo accidentInfo = AccidentDetector.buildAccidentInfo(
        accidentTimeMillis,
        lastGPS,
        confidence,
        driveDetector.activeDrive.trip.timestamp,
        this.prefs);
    // The -1.0 value, the null argument and the "Fake Accident" label are fixed for every mock
    // record.
    AccidentRecord record = AccidentDetector.buildAccidentRecord(
        sensorFailures.toString(),
        accidentInfo,
        scores,
        -1.0,
        null,
        "Fake Accident");

    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(appContext);
    AccidentDetector detector = new AccidentDetector(
        appContext,
        driverStore,
        bm,
        sensorFailures,
        driveDetector.activeDrive.trip.timestamp);
    detector.onAccidentDetected(record, ZDREventType.Accident);

    result = GallevoOperationResult.createSuccess();
    return result;
  }

  /**
   * Returns null when not set up; otherwise it reads the configuration saved in preferences.
   */
  public final synchronized GallevoConfiguration getGallevoConfiguration() {
    if (!isSetup()) {
      return null;
    } else {
      return this.prefs.getConfiguration();
    }
  }

  /**
   * Returns null unless a drive is active. driveId is the trip start time as a string, so a start
   * of 123456 gives "123456".
   */
  public final synchronized ActiveDriveInfo getActiveDriveInfo() {
    ActiveDriveInfo result = null;
    if (isSetup() && driveDetector != null) {
      TripTracker tracker = driveDetector.activeDrive;
      if (tracker != null) {
        result = new ActiveDriveInfo();
        result.startTimeMillis = tracker.trip.timestamp;
        result.driveId = String.valueOf(result.startTimeMillis);
        result.distanceMeters = tracker.distance;
        result.sessionId = TripUtils.nullIfEmpty(tracker.trip.sessionId);
        result.trackingId = TripUtils.nullIfEmpty(tracker.trip.trackingId);

        GPS lastPoint = tracker.lastPoint;
        if (lastPoint != null) {
          result.currentLocation = new LocationPoint(
              lastPoint.latitude,
              lastPoint.longitude);
        } else {
          result.currentLocation = null;
        }

        // Report a negative speed when the last location is older than 30 seconds
        long tripLastTimestamp = tracker.lastPoint != null ? tracker.lastPoint.timestamp
          : 0;
        // Example: now 100000 and last fix 65000 gives 35000 > 30000, so the speed is reported as
        // -1. With no fix the timestamp counts as 0, which is always stale.
        boolean isLastFixStale = (new Date()).getTime() - tripLastTimestamp > 30 * 1000;
        result.currentSpeed = isLastFixStale ? -1 :
            tracker.speedSmoother.lastSpeed;
      }
    }
    return result;
  }

  /**
   * Assembles a snapshot from the saved configuration, the foreground flag in preferences and
   * whether the trip manager has an active drive.
   */
  public final synchronized GallevoState getGallevoState() {
    if (!isSetup()) {
     // SDK is not setup. return null
      return null;
    } else {
      GallevoState gallevoState = new GallevoState();
      gallevoState.gallevoConfiguration = this.getGallevoConfiguration();
      gallevoState.isForegroundService = SdkPreferences.from(this.appContext).isForegroundService;
      gallevoState.isDriveInProgress =
        this.driveDetector != null && this.driveDetector.activeDrive != null;
      return gallevoState;
    }
  }

  /**
   * Null whenever the SDK is not set up.
   */
  public final synchronized TripManager getDriveDetector() {
    return this.driveDetector;
  }

  /**
   * The alarm stays set while a drive is in progress or the mode is AUTO_ON; in every other case
   * it is cancelled. It does not lock on its own, and every caller holds the lock.
   */
  private void applyDetectionMode(GallevoDriveDetectionMode mode, boolean driveInProgress) {
    WakeupAlarmManager alarmManager = WakeupAlarmManager.getInstance(this.appContext);
    if (driveInProgress || mode == GallevoDriveDetectionMode.AUTO_ON) {
      alarmManager.setAlarm(this.appContext);
    } else {
      alarmManager.cancelAlarm(this.appContext);
    }
  }

  /**
   * Null whenever the SDK is not set up.
   */
  public final synchronized DataPointStore getDriverStore() {
    return this.driverStore;
  }

  /**
   * stopSdk runs in the background, and the result reaches the callback from onPostExecute on the
   * main thread.
   */
  private final class TeardownTask extends AsyncTask<Void, Void, GallevoOperationResult> {

    private GallevoOperationCallback callback;

    public TeardownTask(GallevoOperationCallback callback) {
      this.callback = callback;
    }

    @Override
    protected final GallevoOperationResult doInBackground(Void... params) {
      return GallevoImpl.this.stopSdk();
    }

    @Override
    protected final void onPostExecute(GallevoOperationResult result) {
      GallevoImpl.notifyCallback(this.callback, result);
    }
  }

  /**
   * Runs setupWithFallback off the main thread, then calls notifySetupResult on the main thread.
   */
  private final class SetupTask extends AsyncTask<Void, Void, SetupResult> {

    /**
     * Arguments of the original setup call, held until doInBackground runs.
     */
    private Context context;
    private GallevoConfiguration gallevoConfiguration;
    String serviceClassName;
    private GallevoOperationCallback callback;
    private boolean resetOnConfigChange;

    public SetupTask(Context context,
                     GallevoConfiguration gallevoConfiguration,
                     String serviceClassName,
                     GallevoOperationCallback callback,
                     boolean resetOnConfigChange) {
      this.context = context;
      this.gallevoConfiguration = gallevoConfiguration;
      this.serviceClassName = serviceClassName;
      this.callback = callback;
      this.resetOnConfigChange = resetOnConfigChange;
    }

    @Override
    protected final SetupResult doInBackground(Void... params) {
      return GallevoImpl.this.setupWithFallback(
          this.context,
          this.gallevoConfiguration,
          this.serviceClassName,
          this.resetOnConfigChange);
    }

    @Override
    protected final void onPostExecute(SetupResult setupResult) {
      GallevoImpl.this.notifySetupResult( this.context , this.callback , setupResult );
    }
  }

  /**
   * Carries the setup result from the background step to notifySetupResult.
   */
  public static final class SetupResult {
    public GallevoOperationResult result;

    public SetupResult(GallevoOperationResult result) {
      this.result = result;
    }
  }
}
