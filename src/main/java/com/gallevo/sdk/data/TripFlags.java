/*
 * Holds one global, mutable flag, recordRawSensors, which is false until code sets it.
 */
package com.gallevo.sdk.data;

public final class TripFlags {
  public static boolean recordRawSensors = false;
}
