/*
 * Holds one authentication outcome: the decoded payload, the HTTP status, and a cached flag that
 * the constructor clears.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.TripPayload;

public final class AuthResult {

    public TripPayload payload;
    public int statusCode;
    public boolean cached;

    public AuthResult(TripPayload payload, int status) {
        this.payload = payload;
        statusCode = status;
        cached = false;
    }

    @Override
    public final boolean equals(Object object) {
        // The cached flag is not compared, so a cached result and a fresh result with the same
        // status and payload are equal.
        return object instanceof AuthResult && statusCode == ((AuthResult) object).statusCode &&
                (payload == null ? ((AuthResult) object).payload == null
                        : payload.equals(((AuthResult) object).payload));
    }
}
