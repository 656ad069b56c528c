/*
 * Severity grade carried by each GallevoEvent, one of three values.
 */
package com.gallevo.sdk;

public enum GallevoEventSeverity {
  HIGH,
  LOW,
  NOT_AVAILABLE
}
