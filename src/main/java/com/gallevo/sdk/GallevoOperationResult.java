/*
 * Immutable outcome of an SDK call: either success with no code or message, or failure with both.
 * Results are made only through the two factories.
 */
package com.gallevo.sdk;

public final class GallevoOperationResult {
  private final boolean success;
  private final GallevoErrorCode errorCode;
  private final String errorMessage;

  /**
   * Private, so results come only from createSuccess or createError, which fix the success flag.
   */
  private GallevoOperationResult(boolean success, GallevoErrorCode errorCode, String errorMessage) {
    this.success = success;
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public static GallevoOperationResult createSuccess() {
    return new GallevoOperationResult(true, null, null);
  }

  public static GallevoOperationResult createError(GallevoErrorCode errorCode, String errorMessage) {
    return new GallevoOperationResult(false, errorCode, errorMessage);
  }

  public boolean isSuccess() {
    return success;
  }

  /**
   * Null for a success.
   */
  public GallevoErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Null for a success.
   */
  public String getErrorMessage() {
    return errorMessage;
  }
}
