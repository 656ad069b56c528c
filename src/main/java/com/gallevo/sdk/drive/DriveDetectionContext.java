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
  WalkingClassifier walkingClassifier;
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
    walkingClassifier = new WalkingClassifier();

    tripRecorder = new TripRecorder(dataStore);
    return;
  }

  final void resetWalkingClassifier() {
    // This replaces the object instead of clearing it, so code still holding the old
    // WalkingClassifier keeps its old contents.
    walkingClassifier = new WalkingClassifier();
    return;
  }
}
