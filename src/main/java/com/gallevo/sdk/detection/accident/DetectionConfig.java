/*
 * Reads detection thresholds from a JSON response and keeps the field defaults for absent keys. A
 * value that cannot be read ends parsing, leaving that key and every later one at its default.
 */
package com.gallevo.sdk.detection.accident;

import org.json.JSONException;
import org.json.JSONObject;

public final class DetectionConfig {
  boolean saveNearAccident = true;
  double maxPreSpeedMps = 9.0;
  private double nearAccMaxPreSpeedMps = 2.8;

  public DetectionConfig(JSONObject response) {
    try {
      if (response.has("max_pre_speed_mps")) {
        this.maxPreSpeedMps = response.getDouble("max_pre_speed_mps");
      }
      if (response.has("near_acc_max_pre_speed_mps")) {
        this.nearAccMaxPreSpeedMps = response.getDouble("near_acc_max_pre_speed_mps");
      }
      if (response.has("save_near_accident")) {
        this.saveNearAccident = response.getBoolean("save_near_accident");
      }
    } catch (JSONException e) {
    }
  }
}
