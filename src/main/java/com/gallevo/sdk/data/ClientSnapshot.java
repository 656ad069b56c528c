/*
 * Holds two upload-progress timestamps per ZDRDataType and maps each type onto its pair of fields
 * through three switches. Trip and TripSummary fall through to the same trip fields; unlisted
 * types read 0 and are ignored on write. equals and hashCode go through asMapForUpload, so they
 * cover whatever that map holds.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.thrift.ZDRDataType;

/**
 * Upload progress per data type: <type>Watermark is the timestamp of the last point the server
 * accepted, <type>MaxSavedTimestamp that of the last point fetched for upload. The field names
 * are the table's columns. Trip and TripSummary share the trip fields, as both upload trip
 * summaries keyed by trip start. ClientSnapshot and AccidentSummary have no watermark: reads give
 * 0 and writes are ignored.
 */
public class ClientSnapshot extends DataPoint {
  /**
   * Field names must match the table's columns and the switch cases below; a new data type needs
   * both its two fields and its cases in all three switches.
   */
  public long batteryWatermark;
  public long batteryMaxSavedTimestamp;
  public long driverWatermark;
  public long driverMaxSavedTimestamp;
  public long eventWatermark;
  public long eventMaxSavedTimestamp;
  public long geoFenceWatermark;
  public long geoFenceMaxSavedTimestamp;
  public long gpsWatermark;
  public long gpsMaxSavedTimestamp;
  public long motionWatermark;
  public long motionMaxSavedTimestamp;
  public long accidentMotionWatermark;
  public long accidentMotionMaxSavedTimestamp;
  public long tripWatermark;
  public long tripMaxSavedTimestamp;
  public long recognizedActivityWatermark;
  public long recognizedActivityMaxSavedTimestamp;
  public long rawAccelerometerWatermark;
  public long rawAccelerometerMaxSavedTimestamp;
  public long accidentRawAccelerometerWatermark;
  public long accidentRawAccelerometerMaxSavedTimestamp;
  public long rawGravityWatermark;
  public long rawGravityMaxSavedTimestamp;
  public long accidentRawGravityWatermark;
  public long accidentRawGravityMaxSavedTimestamp;
  public long sdkLogWatermark;
  public long sdkLogMaxSavedTimestamp;
  public long speedBandWatermark;
  public long speedBandMaxSavedTimestamp;

  /**
   * Returns 0 for a type never written, since long fields start at 0. For example, after
   * setUploadWatermark(Trip, 1000), getUploadWatermark(TripSummary) returns 1000.
   */
  public long getUploadWatermark(ZDRDataType type) {
    // Switching on a null type throws NullPointerException.
    switch (type) {
      case Battery: return batteryWatermark;
      case Driver: return driverWatermark;
      case Event: return eventWatermark;
      case GeoFence: return geoFenceWatermark;
      case GPS: return gpsWatermark;
      case Motion: return motionWatermark;
      case AccidentMotion: return accidentMotionWatermark;
      case Trip:
      case TripSummary: return tripWatermark;
      case RecognizedActivity: return recognizedActivityWatermark;
      case RawAccelerometer: return rawAccelerometerWatermark;
      case AccidentRawAccelerometer: return accidentRawAccelerometerWatermark;
      case RawGravity: return rawGravityWatermark;
      case AccidentRawGravity: return accidentRawGravityWatermark;
      case SdkLog: return sdkLogWatermark;
      case SpeedBand: return speedBandWatermark;
      // Covers ClientSnapshot, AccidentSummary and any other type without fields.
      default: return 0;
    }
  }

  /**
   * Overwrites unconditionally instead of keeping the larger value, so callers choose what to
   * store.
   */
  public void setUploadWatermark(ZDRDataType type, long timestamp) {
    switch (type) {
      case Battery: batteryWatermark = timestamp; break;
      case Driver: driverWatermark = timestamp; break;
      case Event: eventWatermark = timestamp; break;
      case GeoFence: geoFenceWatermark = timestamp; break;
      case GPS: gpsWatermark = timestamp; break;
      case Motion: motionWatermark = timestamp; break;
      case AccidentMotion: accidentMotionWatermark = timestamp; break;
      case Trip:
      // Both trip types write the same field, so an upload of either one moves the watermark of
      // the other as well.
      case TripSummary: tripWatermark = timestamp; break;
      case RecognizedActivity: recognizedActivityWatermark = timestamp; break;
      case RawAccelerometer: rawAccelerometerWatermark = timestamp; break;
      case AccidentRawAccelerometer: accidentRawAccelerometerWatermark = timestamp; break;
      case RawGravity: rawGravityWatermark = timestamp; break;
      case AccidentRawGravity: accidentRawGravityWatermark = timestamp; break;
      case SdkLog: sdkLogWatermark = timestamp; break;
      case SpeedBand: speedBandWatermark = timestamp; break;
      default: break;
    }
  }

  /**
   * Same mapping as setUploadWatermark, including the shared trip field and the ignored types.
   */
  public void setMaxSavedTimestamp(ZDRDataType type, long timestamp) {
    switch (type) {
      case Battery: batteryMaxSavedTimestamp = timestamp; break;
      case Driver: driverMaxSavedTimestamp = timestamp; break;
      case Event: eventMaxSavedTimestamp = timestamp; break;
      case GeoFence: geoFenceMaxSavedTimestamp = timestamp; break;
      case GPS: gpsMaxSavedTimestamp = timestamp; break;
      case Motion: motionMaxSavedTimestamp = timestamp; break;
      case AccidentMotion: accidentMotionMaxSavedTimestamp = timestamp; break;
      case Trip:
      case TripSummary: tripMaxSavedTimestamp = timestamp; break;
      case RecognizedActivity: recognizedActivityMaxSavedTimestamp = timestamp; break;
      case RawAccelerometer: rawAccelerometerMaxSavedTimestamp = timestamp; break;
      case AccidentRawAccelerometer: accidentRawAccelerometerMaxSavedTimestamp = timestamp; break;
      case RawGravity: rawGravityMaxSavedTimestamp = timestamp; break;
      case AccidentRawGravity: accidentRawGravityMaxSavedTimestamp = timestamp; break;
      case SdkLog: sdkLogMaxSavedTimestamp = timestamp; break;
      case SpeedBand: speedBandMaxSavedTimestamp = timestamp; break;
      default: break;
    }
  }

  /**
   * 31 longs at 8 bytes each give 248; adding a data type's pair of fields means raising this by
   * 16.
   */
  @Override
  public int uploadSizeBytes() {
    // timestamp and 30 longs.
    return 248;
  }

  @Override
  public boolean equals(Object o) {
    // Rejects other classes before the cast; super.equals compares the base fields, and the maps
    // compare all upload values.
    if (!(o instanceof ClientSnapshot)) return false;
    ClientSnapshot other = (ClientSnapshot) o;
    return super.equals(o) && asMapForUpload().equals(other.asMapForUpload());
  }

  @Override
  public int hashCode() {
    // Hashes the same map that equals compares, so equal snapshots always hash alike.
    return asMapForUpload().hashCode();
  }
}
