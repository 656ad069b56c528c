/*
 * Mutable builder that authenticate fills with status and payload before it creates an AuthResult.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.TripPayload;

public final class AuthResultHolder {
    public static final class AuthResultBuilder {
        public TripPayload payload;
        public int statusCode;
    }
}
