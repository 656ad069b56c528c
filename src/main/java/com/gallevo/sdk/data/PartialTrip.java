/*
 * Adds no fields; the copy constructor copies every Trip field through Trip's own copy
 * constructor.
 */
package com.gallevo.sdk.data;

/**
 * Marker for a drive in progress: a copy of the trip as it started, stored so that the drive can
 * be resumed or saved after the process dies.
 */
public class PartialTrip extends Trip {
  public PartialTrip() {
  }

  public PartialTrip(Trip trip) {
    super(trip);
  }
}
