/*
 * Keeps trip values in one untyped map keyed by string; getString casts on read and returns null
 * for an absent key.
 */
package com.gallevo.sdk.drive;

import java.util.HashMap;

public final class TripMetadata {

  HashMap<String, Object> values = new HashMap<String, Object>();

  public final void setString(String key, String value) {
    values.put(key, value);
  }

  public final void setLong(String key, long value) {
    values.put(key, value);
  }

  public final String getString(String key) {
    return (String) values.get(key);
  }
}
