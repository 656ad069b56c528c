/*
 * Holds the setup parameters: driver id, SDK key, driver attributes, drive detection mode and the
 * foreground optimization flag. toJson and the JSONObject constructor use the same keys, nest the
 * attributes as their own object and store the mode by enum name, so a round trip keeps equals
 * true. equals and hashCode compare every field.
 */
package com.gallevo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved as JSON in the SDK preferences; a configuration read back equals the one saved.
 */
public final class GallevoConfiguration {
  private final String driverId;
  private final String sdkKey;
  private final GallevoDriverAttributes driverAttributes;
  private GallevoDriveDetectionMode driveDetectionMode;
  /**
   * Only set from JSON; the public constructor leaves it false.
   */
  private boolean foregroundOptimization;

  /**
   * Null driver attributes are replaced by default ones, as setup reads them unchecked.
   */
  public GallevoConfiguration(String driverId, String sdkKey,
                              GallevoDriverAttributes driverAttributes,
                              GallevoDriveDetectionMode driveDetectionMode) {
    this.driverId = driverId;
    this.sdkKey = sdkKey;
    // Keeps driverAttributes non-null, which toJson and hashCode rely on.
    this.driverAttributes =
        driverAttributes != null ? driverAttributes : new GallevoDriverAttributes();
    this.driveDetectionMode = driveDetectionMode;
  }

  public GallevoConfiguration(JSONObject json) throws JSONException {
    this.driverId = stringOrNull(json, "driver_id");
    this.sdkKey = stringOrNull(json, "sdk_key");
    // A missing or non-object attributes entry yields default attributes.
    JSONObject attributes = json.optJSONObject("driver_attributes");
    this.driverAttributes = attributes != null ?
        new GallevoDriverAttributes(attributes) : new GallevoDriverAttributes();
    String mode = stringOrNull(json, "drive_detection_mode");
    // valueOf throws IllegalArgumentException for an unknown mode name, which the declared
    // JSONException does not cover.
    this.driveDetectionMode = mode != null ? GallevoDriveDetectionMode.valueOf(mode) : null;
    // A missing key reads as false.
    this.foregroundOptimization = json.optBoolean("foreground_optimization", false);
  }

  /**
   * Null if the configuration cannot be written as JSON.
   */
  public JSONObject toJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("driver_id", driverId);
      json.put("sdk_key", sdkKey);
      json.put("driver_attributes", driverAttributes.toJson());
      // In org.json, putting a null value removes the key, and stringOrNull reads a missing key as
      // null, so a null mode or id still reads back as null.
      json.put("drive_detection_mode",
          driveDetectionMode != null ? driveDetectionMode.name() : null);
      json.put("foreground_optimization", foregroundOptimization);
      return json;
    } catch (JSONException e) {
      return null;
    }
  }

  public String getDriverId() {
    return driverId;
  }

  public String getSdkKey() {
    return sdkKey;
  }

  public GallevoDriverAttributes getDriverAttributes() {
    return driverAttributes;
  }

  public GallevoDriveDetectionMode getGallevoDriveDetectionMode() {
    return driveDetectionMode;
  }

  public void setDriveDetectionMode(GallevoDriveDetectionMode driveDetectionMode) {
    this.driveDetectionMode = driveDetectionMode;
  }

  /**
   * When true, the SDK holds no wake lock during a drive (the app keeps it alive in the
   * foreground instead).
   */
  public boolean getForegroundOptimization() {
    return foregroundOptimization;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GallevoConfiguration)) {
      return false;
    }
    GallevoConfiguration other = (GallevoConfiguration) o;
    return same(driverId, other.driverId)
        && same(sdkKey, other.sdkKey)
        && same(driverAttributes, other.driverAttributes)
        && driveDetectionMode == other.driveDetectionMode
        && foregroundOptimization == other.foregroundOptimization;
  }

  @Override
  public int hashCode() {
    int h = driverId == null ? 0 : driverId.hashCode();
    h = 31 * h + (sdkKey == null ? 0 : sdkKey.hashCode());
    h = 31 * h + driverAttributes.hashCode();
    // Hashes the mode's name instead of using the enum's identity hash, so the value is the same
    // in every process, like the attributes hash.
    h = 31 * h + (driveDetectionMode == null ? 0 : driveDetectionMode.name().hashCode());
    return 31 * h + (foregroundOptimization ? 1 : 0);
  }

  /**
   * Null-safe equality shared with GallevoDriverAttributes; two nulls count as equal.
   */
  static boolean same(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /** A missing key or JSON null reads as null. */
  static String stringOrNull(JSONObject json, String key) throws JSONException {
    // isNull is true both for a missing key and for JSON null, so getString only runs when a value
    // is present.
    return json.isNull(key) ? null : json.getString(key);
  }
}
