/*
 * Process-wide singleton that caches SDK settings in fields and stores them as strings in the
 * default SharedPreferences. from() must be called before any get or set, because only it binds
 * the preferences. Setters update the field and write the key. Getters fall back to the stored
 * string when the field is empty, parsing and caching it. reset() clears only the in-memory
 * fields, while clear() also writes null to every key. onAuthenticationResponse() replaces the SDK
 * config, config version and last-authentication time together.
 */
package com.gallevo.sdk.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.data.TripPayload;
import com.gallevo.sdk.thrift.ZDRClientLogLevel;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkPreferences {
  private static final SdkPreferences INSTANCE;

  private SharedPreferences prefs;

  static {
    INSTANCE = new SdkPreferences();
  }

  /**
   * -1 means "not loaded or not set"; getConfigVersion treats it as a cue to read storage.
   */
  private int configVersion = -1;
  private Long lastAuthentication;

  public String userId;
  public boolean isForegroundService;
  private TripPayload sdkConfig;
  public Long debugTimestamp;
  public String appIntentService;
  private String sessionId;
  public String savedDriverStateHash;
  private String trackingId;

  private SdkPreferences() {
  }

  /**
   * Only the first call binds preferences; Contexts passed later are ignored.
   */
  public static SdkPreferences from(Context context) {
    // The shared preferences are bound on first use only
    if (INSTANCE.prefs == null) {
      INSTANCE.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    return INSTANCE;
  }

  /**
   * Stored values survive this call, so later getters reload them from SharedPreferences.
   */
  public static void reset() {
    SdkPreferences tempPrefs = INSTANCE;

    tempPrefs.userId = null;
    tempPrefs.configVersion = -1;
    tempPrefs.isForegroundService = false;
    tempPrefs.sdkConfig = null;
    tempPrefs.lastAuthentication = null;
    tempPrefs.debugTimestamp = null;
    tempPrefs.appIntentService = null;
    tempPrefs.sessionId = null;
    tempPrefs.savedDriverStateHash = null;
    tempPrefs.trackingId = null;
  }

  /**
   * Clears all stored values from the underlying preferences.
   */
  public final void clear() {
    // Writes go through set(), so each one is applied to storage asynchronously.
    saveConfiguration(null);
    saveConfigVersion(-1);

    saveLastAuthentication(null);
    setSessionId(null);
    setTrackingId(null);
    setAppIntentService(null);

    saveSdkConfig(null);
    setSavedDriverStateHash(null);
    setDebugTimestamp(null);

    INSTANCE.userId = null;

    set("gallevo_authentication_response", null);
    set("gallevo_application_key", null);
    set("gallevo_latest_userid", null);
    set("kBuildVersionKey", null);
  }

  public final void saveConfiguration(GallevoConfiguration configuration) {
    // if the configuration is null, persist null into SharedPreferences
    // otherwise try to serialize and save the configuration
    boolean reset = true;
    JSONObject data = null;

    if (configuration != null) {
      data = configuration.toJson();
      // A configuration whose toJson returns null is handled like a null configuration.
      reset = data == null;
    }

    if (reset) {
      set("gallevo_configuration", null);
      saveConfigVersion(-1);
    } else {
      String jsonString = data.toString();
      Logger.log("Saving config json: %s", jsonString);
      set("gallevo_configuration", jsonString);
      // Version 2 is the only one getConfiguration knows how to parse.
      saveConfigVersion(2);
    }
  }

  public final GallevoConfiguration getConfiguration() {
    final int version = getConfigVersion();
    GallevoConfiguration configuration = null;
    // Any other version, or JSON that fails to parse, yields null.
    if (version != -1) {
      switch (version) {
        case 2:
          final String jsonString = get("gallevo_configuration");
          if (jsonString != null) {
            try {
              configuration = new GallevoConfiguration(new JSONObject(jsonString));
            } catch (JSONException e) {
              // just fall through
            }
          }
          break;
      }
    }
    return configuration;
  }

  private void saveConfigVersion(int configVersion) {
    this.configVersion = configVersion;
    set("gallevo_config_version", String.valueOf(configVersion));
  }

  public final int getConfigVersion() {
    // A stored "-1" parses back to -1, so storage is read again on every call.
    if (this.configVersion == -1) {
      String version = get("gallevo_config_version");
      if (version == null) {
        return -1;
      }

      // A stored value that is not an integer throws NumberFormatException here.
      this.configVersion = Integer.parseInt(version);
    }

    return this.configVersion;
  }

  private void saveSdkConfig(TripPayload sdkConfig) {
    this.sdkConfig = sdkConfig;
    if (sdkConfig == null) {
      set("gallevo_sdk_config", null);
    } else {
      set("gallevo_sdk_config", sdkConfig.toJson());
    }
    // Saving null resets the logger to Info.
    applyLogLevel(sdkConfig);
  }

  private static void applyLogLevel(TripPayload sdkConfig) {
    boolean hasLogConfig = sdkConfig != null && sdkConfig.logConfig != null;
    // The log level applies only when the config carries a log config with its level set;
    // otherwise Info is used.
    if (hasLogConfig && sdkConfig.logConfig.isSetLogLevel()) {
      Logger.setLogLevel(sdkConfig.logConfig.logLevel);
      return;
    }

    Logger.setLogLevel(ZDRClientLogLevel.Info);
  }

  public final TripPayload getSdkConfig() {
    if (this.sdkConfig != null) {
      return this.sdkConfig;
    }

    String savedSdkPref = get("gallevo_sdk_config");
    if (savedSdkPref == null) {
      return null;
    }

    // The parsed config is cached and its log level applied, so later calls skip both.
    this.sdkConfig = TripPayload.fromJson(savedSdkPref);
    applyLogLevel(this.sdkConfig);

    Logger.log("Sdk Config from SharedPref: %s", savedSdkPref);
    return this.sdkConfig;
  }

  private void saveLastAuthentication(Long lastAuthentication) {
    if (lastAuthentication == null) {
      set("gallevo_last_authentication_success", null);
    } else {
      set("gallevo_last_authentication_success", lastAuthentication.toString());
    }
    this.lastAuthentication = lastAuthentication;
  }

  public final Long getLastAuthentication() {
    if (this.lastAuthentication != null) {
      return this.lastAuthentication;
    }

    String timestamp = get("gallevo_last_authentication_success");
    if (timestamp == null) {
      return null;
    }

    // A stored value that is not a number throws NumberFormatException.
    this.lastAuthentication = Long.valueOf(timestamp);
    return this.lastAuthentication;
  }

  public final void setDebugTimestamp(Long debugTimestamp) {
    if (debugTimestamp == null) {
      set("debug_timestamp", null);
    } else {
      set("debug_timestamp", debugTimestamp.toString());
    }
    this.debugTimestamp = debugTimestamp;
  }

  public final void setAppIntentService(String appIntentService) {
    this.appIntentService = appIntentService;
    set("gallevo_app_intent_service", appIntentService);
  }

  /**
   * apply() commits asynchronously; on Android, a null value removes the key.
   */
  private void set(String key, String value) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putString(key, value);
    editor.apply();
  }

  public final String get(String key) {
    return this.prefs.getString(key, null);
  }

  public final void setSessionId(String sessionId) {
    this.sessionId = sessionId;
    set("gallevo_latest_session_id", sessionId);
  }

  public final String getSessionId() {
    if (this.sessionId == null) {
      this.sessionId = get("gallevo_latest_session_id");
    }

    return get("gallevo_latest_session_id");
  }

  public final void setSavedDriverStateHash(String savedDriverStateHash) {
    this.savedDriverStateHash = savedDriverStateHash;
    set("last_saved_driver_key", savedDriverStateHash);
  }

  public final void setTrackingId(String trackingId) {
    this.trackingId = trackingId;
    set("gallevo_latest_tracking_id", trackingId);
  }

  public final String getTrackingId() {
    if (this.trackingId == null) {
      this.trackingId = get("gallevo_latest_tracking_id");
    }

    return this.trackingId;
  }

  /**
   * Updates the stored SDK config from an authentication response.
   * @param authResult the request success/failure response
   */
  public final synchronized void onAuthenticationResponse(final AuthResult authResult) {
    if (authResult != null) {
      // Only a cached result with status 200 updates anything; other non-null results leave
      // storage as it is.
      if (authResult.cached && authResult.statusCode == 200) {
        saveSdkConfig(authResult.payload);
        saveConfigVersion(2);
        saveLastAuthentication(System.currentTimeMillis());
      }
    } else {
      // A null result clears the config, version and authentication time together.
      saveSdkConfig(null);
      saveConfigVersion(-1);
      saveLastAuthentication(null);
    }
  }
}
