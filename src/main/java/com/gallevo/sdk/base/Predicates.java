/*
 * Holds a constant enum predicate, ALWAYS_FALSE, which rejects every input, null included, and
 * prints itself as a factory call.
 */
package com.gallevo.sdk.base;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

/**
 * Static utility methods pertaining to {@code Predicate} instances.
 */
@CheckReturnValue
public final class Predicates {
  public static enum Constant implements Predicate<Object> {
    ALWAYS_FALSE {
      @Override
      public final boolean apply(@Nullable Object o) {
        return false;
      }

      @Override
      public final String toString() {
        return "Predicates.alwaysFalse()";
      }
    };
  }
}
