/*
 * Carries one detected accident's ids, time, location and graded confidence, with the tracking and
 * session ids it belongs to.
 */
package com.gallevo.sdk;

import java.io.Serializable;

/**
 * Also travels inside the SDK as Gson JSON (AccidentDetector to TripEventReceiver).
 */
public final class AccidentInfo implements Serializable {
  public String accidentId;
  public String driveId;
  public long timestampMillis;
  public LocationPoint location;
  /** Null when the detector could not grade the accident. */
  public GallevoAccidentConfidence confidence;
  public String trackingId;
  public String sessionId;
}
