/*
 * Holds a fixed message string that setup uses to refuse devices running too old an Android
 * version; it carries no logic.
 */
package com.gallevo.sdk.messages;

public final class ErrorMessages {
    // Setup refuses devices below API 15 (AndroidVersion.isAtLeastIceCreamSandwichMr1).
    public static final String ANDROID_VERSION_NOT_SUPPORTED =
            "This Android version is not supported: API level 15 (Android 4.0.3) or later is required.";
}
