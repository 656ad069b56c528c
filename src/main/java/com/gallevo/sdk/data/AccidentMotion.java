/*
 * Copies a Motion into the accident type, with a builder that builds a plain Motion and wraps it
 * the same way.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Keep;

/**
 * A motion sample kept around an accident, in its own table and upload type.
 */
public class AccidentMotion extends Motion {
  public AccidentMotion(Motion motion) {
    super(motion);
  }

  // The store looks this up on the class itself, so the inherited one is not used.
  @Keep
  public static Class<?> getBuilderClass() {
    return AccidentMotion.AccidentMotionBuilder.class;
  }

  public static class AccidentMotionBuilder extends Motion.MotionBuilder {
    @Override
    public DataPoint build() {
      // buildMotion fills a plain Motion first; the copy constructor then turns it into the
      // accident type.
      return new AccidentMotion(buildMotion());
    }
  }
}
