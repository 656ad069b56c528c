/*
 * Holds what was gathered about one detected accident, turns it into a JSON string, and checks
 * whether a stored event is an accident not marked as fake. toJson writes fields only when
 * accidentInfo is set, and isRealAccident reads back the same "reason" key that toJson writes.
 */
package com.gallevo.sdk.detection.accident;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccidentRecord {
  public AccidentInfo accidentInfo;
  public Map<String, Double> votes;
  public Double maxPreSpeed;
  public LocationPoint accidentLocation;
  public String accidentSettings;
  public String reason;
  public boolean isFlagged;

  /**
   * Returns "{}" when accidentInfo is null, because every field is written inside that check. A
   * missing id becomes "NA" and a missing maxPreSpeed becomes -1. votes is always present, as an
   * empty object when the map is null or empty. A null reason or accidentSettings leaves the key
   * out, and isFlagged is never written. A JSONException is logged, and whatever was added before
   * it is still returned.
   */
  public final String toJson() {
    JSONObject data = new JSONObject();
    try {
      if (accidentInfo != null) {
        data.put("confidence", accidentInfo.confidence);
        data.put("accident_id", accidentInfo.accidentId != null?accidentInfo.accidentId:"NA");
        data.put("timestamp", accidentInfo.timestampMillis);
        data.put("reason", reason);
        data.put("max_pre_speed", maxPreSpeed != null?maxPreSpeed:-1);
        data.put("accident_settings", accidentSettings);
        JSONObject votesJson = new JSONObject();
        if(votes != null && !votes.isEmpty()) {
          for (String key : votes.keySet()) {
            votesJson.put(key, votes.get(key));
          }
        }
        data.put("votes", votesJson);
        if (accidentLocation != null) {
          JSONObject location = new JSONObject();
          location.put("latitude", accidentLocation.latitude);
          location.put("longitude", accidentLocation.longitude);
          data.put("accidentLocation", location);
        }
      }
    } catch (JSONException e) {
      Logger.error("Failed to construct accident data: " + e.getMessage());
    }
    return data.toString();
  }

  /**
   * True only for Accident events whose data has no reason equal to "Fake Accident". Data that
   * fails to parse is logged and counted as real, and every other event type gives false.
   */
  public static boolean isRealAccident(Event event) {
    boolean isFake = false;
    if (event.eventType == ZDREventType.Accident) {
      try {
        JSONObject json = new JSONObject(event.data);
        isFake = json.has("reason") && json.getString("reason").equals("Fake Accident");
      } catch (JSONException e) {
        Logger.error("Not able to parse data field in accident info !");
      }
      if (!isFake) {
        return true;
      }
    }
    return false;
  }
}
