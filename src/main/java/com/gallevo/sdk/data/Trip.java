/*
 * Holds one drive's descriptive settings and end-of-drive results as public fields on a DataPoint.
 * The copy constructor copies the base and every field, which lets subclasses such as PartialTrip
 * take a snapshot of a trip. equals and hashCode both list the base plus every field, so the copy
 * constructor, equals and hashCode must all be updated together when a field is added.
 */
package com.gallevo.sdk.data;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * One drive. timestamp is its start; TripTracker fills the descriptive fields at start and
 * TripManager the end, distance, times, speeds and validity at stop.
 */
public class Trip extends DataPoint {
  public String trackingId;
  public String sessionId;
  public long timestampEnd;
  public boolean autoStart;
  public int accelerometerFrequency;
  public String buildNumber;
  public String deviceMode;
  public String deviceVersion;
  public String deviceType;
  public double minDriveSpeedMPS;
  public int maxIdleTimeSeconds;
  public String tripType;
  public String tripEndReason;
  // Meters.
  public double distance;
  // Seconds.
  public double driveTime;
  // m/s.
  public double averageSpeed;
  public double maxSpeed;
  public boolean isValid;

  public Trip() {
  }

  /**
   * Copies field by field. The strings are shared, but they are immutable, so later assignments on
   * either trip do not affect the other.
   */
  public Trip(Trip trip) {
    super(trip);
    this.trackingId = trip.trackingId;
    this.sessionId = trip.sessionId;
    this.timestampEnd = trip.timestampEnd;
    this.autoStart = trip.autoStart;
    this.accelerometerFrequency = trip.accelerometerFrequency;
    this.buildNumber = trip.buildNumber;
    this.deviceMode = trip.deviceMode;
    this.deviceVersion = trip.deviceVersion;
    this.deviceType = trip.deviceType;
    this.minDriveSpeedMPS = trip.minDriveSpeedMPS;
    this.maxIdleTimeSeconds = trip.maxIdleTimeSeconds;
    this.tripType = trip.tripType;
    this.tripEndReason = trip.tripEndReason;
    this.distance = trip.distance;
    this.driveTime = trip.driveTime;
    this.averageSpeed = trip.averageSpeed;
    this.maxSpeed = trip.maxSpeed;
    this.isValid = trip.isValid;
  }

  @Override
  public int uploadSizeBytes() {
    // A constant, the largest of the sizes in these data types, no matter how long the string
    // fields are.
    return 256;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Trip)) return false;

    Trip trip = (Trip) o;

    // String fields go through TextUtils.equals, so two nulls match; every numeric and boolean
    // field uses ==.
    return super.equals(o) &&
        TextUtils.equals(trackingId, trip.trackingId) &&
        TextUtils.equals(sessionId, trip.sessionId) &&
        timestampEnd == trip.timestampEnd &&
        autoStart == trip.autoStart &&
        accelerometerFrequency == trip.accelerometerFrequency &&
        TextUtils.equals(buildNumber, trip.buildNumber) &&
        TextUtils.equals(deviceMode, trip.deviceMode) &&
        TextUtils.equals(deviceVersion, trip.deviceVersion) &&
        TextUtils.equals(deviceType, trip.deviceType) &&
        minDriveSpeedMPS == trip.minDriveSpeedMPS &&
        maxIdleTimeSeconds == trip.maxIdleTimeSeconds &&
        TextUtils.equals(tripType, trip.tripType) &&
        TextUtils.equals(tripEndReason, trip.tripEndReason) &&
        distance == trip.distance &&
        driveTime == trip.driveTime &&
        averageSpeed == trip.averageSpeed &&
        maxSpeed == trip.maxSpeed &&
        isValid == trip.isValid;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, boxing each primitive into the Object array;
    // keep the two lists in step.
    return Arrays.hashCode(new Object[] {super.hashCode(), trackingId, sessionId, timestampEnd,
        autoStart, accelerometerFrequency, buildNumber, deviceMode, deviceVersion, deviceType,
        minDriveSpeedMPS, maxIdleTimeSeconds, tripType, tripEndReason, distance, driveTime,
        averageSpeed, maxSpeed, isValid});
  }
}
