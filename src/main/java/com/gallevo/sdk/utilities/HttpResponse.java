/*
 * Pairs a status code with a response body in final fields; the constructor stores the array as
 * given, without copying it.
 */
package com.gallevo.sdk.utilities;

/**
 * Status code and body of one HTTP request; the body is null unless the code is 200.
 */
public final class HttpResponse {
    public final int statusCode;
    public final byte[] body;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
