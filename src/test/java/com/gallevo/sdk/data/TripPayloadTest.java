/*
 * Checks that a TripPayload holding event, data-bundle and upload settings converts to JSON and
 * back into an equal object. It also checks that the typed getters read the restored values, and
 * that malformed JSON gives null instead of an exception.
 */
package com.gallevo.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallevo.sdk.thrift.ThriftDataBundle;
import com.gallevo.sdk.thrift.ThriftEventBase;
import com.gallevo.sdk.thrift.ThriftUploadConfig;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.thrift.ZDREventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TripPayloadTest {
  @Test
  public void eventAndUploadSettingsSurviveJson() {
    TripPayload payload = new TripPayload();
    payload.eventConfig = new ThriftEventBase();
    // The per-event setting is stored as a JSON string, and usesPostedSpeedLimit must read the
    // flag out of it after the round trip.
    payload.eventConfig.eventConfigs.put(ZDREventType.OverSpeeding,
        "{\"use_posted_speed_limit\":true}");
    payload.dataBundle = new ThriftDataBundle();
    payload.dataBundle.setUploadIntervalMinutes(15);
    payload.dataBundle.setUploadTypes(Arrays.asList(ZDRDataType.Trip, ZDRDataType.GPS));
    payload.uploadConfig = new ThriftUploadConfig();
    payload.uploadConfig.setUploadOnTripEnd(true);

    TripPayload back = TripPayload.fromJson(payload.toJson());
    assertEquals(payload, back);
    assertTrue(back.getEventConfig().usesPostedSpeedLimit());
    assertEquals(15, back.getDataBundle().uploadIntervalMinutes);
    assertTrue(back.getUploadConfig().uploadOnTripEnd);
    // An unterminated object must make fromJson return null.
    assertEquals(null, TripPayload.fromJson("{not json"));
  }
}
