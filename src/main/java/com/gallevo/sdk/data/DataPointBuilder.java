/*
 * Contract for builders whose build() returns a finished DataPoint of type T.
 */
package com.gallevo.sdk.data;

public interface DataPointBuilder<T extends DataPoint> {
  T build();
}
