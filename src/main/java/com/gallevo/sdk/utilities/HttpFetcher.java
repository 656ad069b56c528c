/*
 * Fetches a URL over HTTPS with 20-second connect and read timeouts, and wraps the status code and
 * body bytes in an HttpResponse.
 */
package com.gallevo.sdk.utilities;

import com.amazonaws.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class HttpFetcher {
    public static HttpResponse fetch(String str) {
        HttpsURLConnection httpsURLConnection = null;
        try {
            httpsURLConnection = (HttpsURLConnection) new URL(str).openConnection();
            httpsURLConnection.setConnectTimeout(20000);
            httpsURLConnection.setReadTimeout(20000);
            int responseCode = httpsURLConnection.getResponseCode();
            // Reads the body only for status 200; any other code comes back with a null body.
            byte[] byteArray = 200 == responseCode ? IOUtils.toByteArray(new BufferedInputStream(httpsURLConnection.getInputStream())) : null;
            if (200 == responseCode) {
                Logger.log("From connection: code=" + responseCode + " length=" + byteArray.length);
            }
            HttpResponse httpResponse = new HttpResponse(responseCode, byteArray);
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            return httpResponse;
        } catch (IOException e) {
            Logger.log("HTTP Error=" + e.toString());
            HttpResponse httpResponse2 = new HttpResponse(404, null);
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            return httpResponse2;
        } catch (Throwable th) {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            throw th;
        }
    }
}
