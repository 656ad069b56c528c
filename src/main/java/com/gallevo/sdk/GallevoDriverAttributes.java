/*
 * Holds an optional driver group and a service level carried in GallevoConfiguration. It converts
 * to and from a nested JSON object and to an upload string, and it compares and hashes by its two
 * strings.
 */
package com.gallevo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class GallevoDriverAttributes {
  private static final String DEFAULT_SERVICE_LEVEL = "default";

  /**
   * May stay null, in which case it is left out of the JSON.
   */
  private String group;
  /** Sent as service_level when the SDK key is checked, so it must not be null. */
  private String serviceLevel = DEFAULT_SERVICE_LEVEL;

  public GallevoDriverAttributes() {
  }

  GallevoDriverAttributes(JSONObject json) throws JSONException {
    this.group = GallevoConfiguration.stringOrNull(json, "group");
    this.serviceLevel = GallevoConfiguration.stringOrNull(json, "service_level");
  }

  public String getGroup() {
    return group;
  }

  public String getServiceLevel() {
    return serviceLevel;
  }

  JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("group", group);
    json.put("service_level", serviceLevel);
    return json;
  }

  /**
   * The attributes as a JSON object string, as stored in the uploaded driver point.
   */
  public String getJsonForUpload() {
    // Default attributes give {"service_level":"default"}, since a null group is dropped by put.
    try {
      return toJson().toString();
    } catch (JSONException e) {
      // Falls back to an empty object string, so callers always receive JSON.
      return "{}";
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GallevoDriverAttributes)) {
      return false;
    }
    GallevoDriverAttributes other = (GallevoDriverAttributes) o;
    return GallevoConfiguration.same(group, other.group)
        && GallevoConfiguration.same(serviceLevel, other.serviceLevel);
  }

  /**
   * Built from String hash codes only, so it is the same in every process: setup saves it as part
   * of the driver state hash.
   */
  @Override
  public int hashCode() {
    // For example, default attributes give 31 times 0 plus the hash of "default".
    return 31 * (group == null ? 0 : group.hashCode())
        + (serviceLevel == null ? 0 : serviceLevel.hashCode());
  }
}
