/*
 * Copies a RawGravity into the accident type, or starts empty.
 */
package com.gallevo.sdk.data;

/**
 * A gravity sample kept around an accident, in its own table and upload type.
 */
public class AccidentRawGravity extends RawGravity {
  public AccidentRawGravity() {
  }

  public AccidentRawGravity(RawGravity gravity) {
    super(gravity);
  }
}
