/*
 * A stored driving event with a type, an end time, detector details, a severity, and start and end
 * coordinates. equals and hashCode compare all of these on top of DataPoint's fields.
 */
package com.gallevo.sdk.data;

import android.text.TextUtils;

import com.gallevo.sdk.thrift.ZDREventType;

import java.util.Arrays;

/**
 * A detected driving event spanning timestamp to timestampEnd. eventType must be set before the
 * event is stored, uploaded or parcelled.
 */
public class Event extends DataPoint {
  public ZDREventType eventType;
  public long timestampEnd;
  // Detector-specific details as a JSON object string; may be null.
  public String data;
  public int severity;
  public String eventDetectorId;
  public double latitudeStart;
  public double longitudeStart;
  public double latitudeEnd;
  public double longitudeEnd;

  @Override
  public int uploadSizeBytes() {
    return 192;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Event)) return false;

    Event event = (Event) o;

    // eventType is compared by identity, which is exact for enum constants; data and
    // eventDetectorId may be null on either side.
    return super.equals(o) &&
        eventType == event.eventType &&
        timestampEnd == event.timestampEnd &&
        TextUtils.equals(data, event.data) &&
        severity == event.severity &&
        TextUtils.equals(eventDetectorId, event.eventDetectorId) &&
        latitudeStart == event.latitudeStart &&
        longitudeStart == event.longitudeStart &&
        latitudeEnd == event.latitudeEnd &&
        longitudeEnd == event.longitudeEnd;
  }

  @Override
  public int hashCode() {
    // Boxes every field into Arrays.hashCode, so a null eventType, data or eventDetectorId hashes
    // as 0.
    return Arrays.hashCode(new Object[] {super.hashCode(), eventType, timestampEnd, data, severity,
        eventDetectorId, latitudeStart, longitudeStart, latitudeEnd, longitudeEnd});
  }
}
