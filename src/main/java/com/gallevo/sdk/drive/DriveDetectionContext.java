package com.gallevo.sdk.drive;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.thrift.TripStartDetectionModeAndroid;

/**
 * {@link DriveDetectionContext} holds dynamic state related to a Drive being detected.
 */
final class DriveDetectionContext {
  GallevoDriveDetectionMode driveDetectionMode;
  TripStartDetectionModeAndroid startDetectionMode;
  TripData tripData;
  /**
   * The constructor does not set this, so it is null until assigned elsewhere.
   * ReadyForDriveGpsOnState sets it back to null.
   */
  StationaryDetector stationaryDetector;
  TripRecorder tripRecorder;

  DriveDetectionContext(GallevoDriveDetectionMode driveDetectionMode,
      TripStartDetectionModeAndroid startDetectionMode,
      DataPointStore dataStore) {
    this.driveDetectionMode = driveDetectionMode;
    this.startDetectionMode = startDetectionMode;
    tripData = new TripData();

    tripRecorder = new TripRecorder(dataStore);
    return;
  }

  final void resetTripData() {
    // This replaces the object instead of clearing it, so code still holding the old TripData
    // keeps its old contents.
    tripData = new TripData();
    return;
  }
}
