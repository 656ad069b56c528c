package com.gallevo.sdk.base;

import java.nio.charset.Charset;

/** Constant reference to some useful Character set encodings */
public final class Charsets {
  /**
   * UTF-8: eight-bit UCS Transformation Format.
   */
  public static final Charset UTF_8 = Charset.forName("UTF-8");
}
