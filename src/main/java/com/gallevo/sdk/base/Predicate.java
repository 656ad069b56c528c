package com.gallevo.sdk.base;

import javax.annotation.Nullable;

/**
 * Determines a true or false value for a given input.
 */
public interface Predicate<T> {
  /**
   * The input may be null, so implementations must accept null.
   */
  boolean apply(@Nullable T input);
}
