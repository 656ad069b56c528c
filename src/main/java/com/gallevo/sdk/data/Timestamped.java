/*
 * A single accessor that returns an object's timestamp as a long.
 */
package com.gallevo.sdk.data;

public interface Timestamped {
  long getTimestamp();
}
