/*
 * Subclass of the Thrift event base that parses the per-event-type JSON strings held in the
 * inherited eventConfigs map into JSONObjects.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.thrift.ThriftEventBase;
import com.gallevo.sdk.thrift.ZDREventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventConfig extends ThriftEventBase {
    public EventConfig() {}

    public EventConfig(ThriftEventBase event) {
        super(event);
    }

    public final JSONObject getConfig(ZDREventType eventType) {
        String rawConfig = eventConfigs.get(eventType);
        if (rawConfig != null) {
            try {
                return new JSONObject(rawConfig);
            } catch (JSONException e) {
            }
        }
        // A missing or unparseable config yields an empty object, so usesPostedSpeedLimit reads
        // false instead of failing.
        return new JSONObject();
    }

    public final boolean usesPostedSpeedLimit() {
        return getConfig(ZDREventType.OverSpeeding).optBoolean("use_posted_speed_limit");
    }
}
