package com.gallevo.sdk.base;

import javax.annotation.Nullable;

/**
 * Simple static methods to be called at the start of your own methods to verify
 * correct arguments and state.
 */
public final class Preconditions {
  /**
   * <p>Ensures the truth of an expression, throwing an
   * {@link IllegalStateException} if it is false.
   *
   * @param expression a boolean expression
   * @param errorMessage the exception message to use if the check fails. The
   *     message is formed by replacing each {@code %s} placeholder in the
   *     template with an argument. These are matched by position - the first
   *     {@code %s} gets {@code errorMessageArgs[0]}, etc.  Unmatched arguments
   *     will be appended to the formatted message in square braces. Unmatched
   *     placeholders will be left as-is.
   * @param errorMessageArgs the arguments to be substituted into the message
   *     template. Arguments are converted to strings using
   *     {@link String#valueOf(Object)}.
   */
  public static void checkArgument(boolean expression,
      @Nullable String errorMessage,
      @Nullable Object... errorMessageArgs) {
    // The check fails with IllegalStateException, not IllegalArgumentException, so callers that
    // catch by type must expect that.
    if (!expression) {
      throw new IllegalStateException(Preconditions.format(errorMessage, errorMessageArgs));
    }
  }

  /**
   * <p>Ensures that an object reference passed as a parameter to the calling
   * method is not null.
   */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /**
   * Worked examples: template "a %s b %s" with one argument 1 gives "a 1 b %s". Template "x %s"
   * with arguments 1, 2, 3 gives "x 1 [2, 3]".
   */
  private static String format(String errorMessageTemplate,
      @Nullable Object... errorMessageArgs) {
    // A null template becomes the text "null" instead of throwing.
    errorMessageTemplate = String.valueOf(errorMessageTemplate);

    // start substituting the arguments into the '%s' placeholders
    StringBuilder builder = new StringBuilder(
        errorMessageTemplate.length() + 16 * errorMessageArgs.length);
    int templateStart = 0;
    int i = 0;
    while (i < errorMessageArgs.length) {
      int placeholderStart = errorMessageTemplate.indexOf("%s", templateStart);
      if (placeholderStart == -1) {
        break;
      }
      builder.append(errorMessageTemplate.substring(templateStart, placeholderStart));
      builder.append(errorMessageArgs[i++]);
      // Moves past the two characters of "%s", so the next search starts after the placeholder
      // just filled.
      templateStart = placeholderStart + 2;
    }
    builder.append(errorMessageTemplate.substring(templateStart));

    // if we run out of placeholders, append the extra args in square braces
    if (i < errorMessageArgs.length) {
      builder.append(" [");
      builder.append(errorMessageArgs[i++]);
      while (i < errorMessageArgs.length) {
        builder.append(", ");
        builder.append(errorMessageArgs[i++]);
      }
      builder.append(']');
    }

    return builder.toString();
  }
}
