/*
 * Joins the string forms of an iterator's parts with a fixed separator, appending them to a
 * caller's StringBuilder.
 */
package com.gallevo.sdk.base;

import java.io.IOException;
import java.util.Iterator;

/** Utility for join iterators' elements */
public final class Joiner {
  private final String separator;

  public Joiner(String separator) {
    this.separator = Preconditions.checkNotNull(separator);
  }

  private static CharSequence toCharSequence(Object part) {
    Preconditions.checkNotNull(part);
    // Non-text parts go through toString, so an Integer 7 is appended as "7"; a null part throws,
    // leaving earlier parts already appended.
    return part instanceof CharSequence ? (CharSequence) part : part.toString();
  }

  public final StringBuilder appendTo(StringBuilder builder, Iterator<?> parts) {
    try {

      Preconditions.checkNotNull(builder);
      // Appended through the Appendable interface, whose append may throw IOException
      Appendable appendable = builder;
      // With separator ", " and parts a, b, c the result is "a, b, c"; an empty iterator leaves
      // the builder unchanged.
      if (parts.hasNext()) {
        appendable.append(toCharSequence(parts.next()));
        while (parts.hasNext()) {
          appendable.append(separator);
          appendable.append(toCharSequence(parts.next()));
        }
      }
      return builder;
    } catch (IOException impossible) {
      throw new AssertionError(impossible);
    }
  }
}
