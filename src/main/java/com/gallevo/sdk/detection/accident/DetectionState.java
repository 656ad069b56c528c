/*
 * Base for the detector's states. Each callback returns the state to use next, which may be the
 * same instance. States share the engine's GPS and accelerometer queues and a config that gates
 * near-accident reports.
 */
package com.gallevo.sdk.detection.accident;

import com.gallevo.sdk.detection.AccidentDetector;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.thrift.ZDREventType;

public abstract class DetectionState {
  protected DetectionConfig config;
  AccidentDetector engine;

  public DetectionState(
      AccidentDetector engine,
      DetectionConfig config) {
    this.engine = engine;
    this.config = config;
  }

  /**
   * Returns the first fix timestamped within start..end, or null. Scanning stops at the first fix
   * earlier than start.
   */
  protected final GPS findGpsNear(long start, long end) {
    long duration = end - start;
    for (GPS gps : engine.getGpsPoints().getPoints()) {
      long diff = gps.timestamp - start;
      if (diff < 0) {
        break;
      }
      if (diff <= duration) {
        return gps;
      }
    }
    return null;
  }

  public abstract DetectionState onGps(GPS gps);

  public abstract DetectionState onAccelerometer(RawAccelerometer accel);

  public abstract DetectionState onTripEnd(long timestampMillis);

  protected final void reportNearAccident(AccidentRecord record) {
    // Near accidents are dropped unless saveNearAccident is set.
    if (this.config.saveNearAccident) {
      engine.onAccidentDetected(record, ZDREventType.NearAccident);
    }
  }
}
