/*
 * Declares the two drive detection modes: AUTO_ON and AUTO_OFF.
 */
package com.gallevo.sdk;

public enum GallevoDriveDetectionMode {
  AUTO_ON,
  AUTO_OFF
}
