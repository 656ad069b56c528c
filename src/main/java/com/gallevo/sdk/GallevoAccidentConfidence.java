/*
 * Graded confidence of a detected accident, as stored in AccidentInfo.confidence.
 */
package com.gallevo.sdk;

public enum GallevoAccidentConfidence {
  HIGH,
  LOW
}
