/*
 * Receives the result of an asynchronous SDK operation such as setup.
 */
package com.gallevo.sdk;

public interface GallevoOperationCallback {
  void onCompletion(GallevoOperationResult result);
}
