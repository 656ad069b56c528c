/*
 * Maps internal Event records to public GallevoEvents, grading severity from a magnitude and
 * reading speeding figures from the event's JSON data. It also hashes identifying strings into a
 * short URL-safe digest, calls the authentication endpoint and wraps the status and decoded
 * payload in an AuthResult, screens strings for URL query characters, and logs failed operation
 * results.
 */
package com.gallevo.sdk.utilities;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoEventSeverity;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.TripPayload;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GallevoEventHelper {

    /**
     * Converts an event to GallevoEvent.
     *
     * @param event Event object that needs to be converted.
     * @return GallevoEvent representation of this event. Null if this event cannot be converted.
     */
    @Nullable
    public static GallevoEvent toGallevoEvent(Event event) {
        // Event types with no public mapping return null here, so callers must handle a null
        // event.
        final GallevoEventType gallevoEventType = DataTypeMapper.toGallevoEventType(event.eventType);
        if (gallevoEventType == null) {
            return null;
        }

        final GallevoEvent gallevoEvent = new GallevoEvent();
        gallevoEvent.eventType = gallevoEventType;
        gallevoEvent.startTimestampMillis = event.timestamp;
        gallevoEvent.endTimestampMillis = event.timestampEnd;
        gallevoEvent.startLocation = new LocationPoint(event.latitudeStart, event.longitudeStart);
        gallevoEvent.endLocation = new LocationPoint(event.latitudeEnd, event.longitudeEnd);
        gallevoEvent.severity = toEventSeverity(event);

        // Only speeding events parse data; for other types speedingInfo keeps whatever the
        // GallevoEvent constructor gave it.
        if (gallevoEventType == GallevoEventType.SPEEDING) {
            try {
                // On a JSONException the event is still returned: if data itself fails to parse,
                // speedingInfo is never created, and if a later read fails, it keeps the fields
                // set before that read.
                JSONObject eventData = new JSONObject(event.data);

                // Each of the three figures becomes -1 when its key is absent, so a missing value
                // is distinguishable from a zero speed.
                gallevoEvent.speedingInfo = gallevoEvent.new SpeedingInfo();
                // Convert mph to mps.
                gallevoEvent.speedingInfo.speedLimit = eventData.has("speed_limit_mph") ?
                        eventData.getDouble("speed_limit_mph") * 0.4469444444444444 : -1;
                gallevoEvent.speedingInfo.maxSpeed = eventData.has("max_user_speed_mph") ?
                        eventData.getDouble("max_user_speed_mph") * 0.4469444444444444 : -1;
                gallevoEvent.speedingInfo.avgSpeed = eventData.has("user_speed_mph") ?
                        eventData.getDouble("user_speed_mph") * 0.4469444444444444 : -1;
            } catch (JSONException e) {
                Logger.debug("Error parsing speeding event.data %s", e.toString());
            }
        }
        return gallevoEvent;
    }

    /**
     * Return calculated severity based on the event data.
     */
    private static GallevoEventSeverity toEventSeverity(Event event) {
        // Only hard-brake and aggressive-acceleration events are graded; every other type falls
        // through to NOT_AVAILABLE.
        switch (event.eventType) {
            case HardBrake:
            case AggressiveAcceleration:
                try {
                    // High severity is anything over 4.4 m/s^2.
                    final double highSeverityThreshold = 4.4;

                    JSONObject data = new JSONObject(event.data);
                    if (!data.has("magnitude_mps2")) {
                        return GallevoEventSeverity.NOT_AVAILABLE;
                    }

                    // The absolute value grades negative readings the same way: -5.0 becomes 5.0,
                    // which is above 4.4, so HIGH; exactly 4.4 is not above the threshold and
                    // gives LOW.
                    double magnitude = Math.abs(data.getDouble("magnitude_mps2"));
                    if (magnitude > highSeverityThreshold) {
                        return GallevoEventSeverity.HIGH;
                    } else {
                        return GallevoEventSeverity.LOW;
                    }
                } catch (JSONException e) {
                    Logger.debug("Error parsing event.data %s", e.toString());
                    // A parse failure breaks out of the switch and also yields NOT_AVAILABLE.
                    break;
                }
        }
        return GallevoEventSeverity.NOT_AVAILABLE;
    }

    /**
     * If the operation was not successful, log the error.
     *
     * @param result Result of operation.
     */
    public static void logFailure(GallevoOperationResult result) {
        if (!result.isSuccess()) {
            Logger.error(result.getErrorMessage());
        }
    }

    /**
     * Computes digest using package name, application id, driver id and installation id
     */
    public static String computeDigest(String packageName, String applicationId, String driverId,
                                       String installationId) {
        // Stays null, and null is returned, if the SHA1 algorithm is unavailable.
        String digest = null;
        try {
            // The update order is application id, driver id, installation id, then package name,
            // and changing it changes every digest. getBytes uses the platform default charset, and
            // a null argument throws NullPointerException.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(applicationId.getBytes());
            messageDigest.update(driverId.getBytes());
            messageDigest.update(installationId.getBytes());
            messageDigest.update(packageName.getBytes());
            // Only the first 9 of SHA-1's 20 digest bytes are encoded; 9 is a multiple of 3, so
            // the Base64 text is exactly 12 characters, using - and _ in place of + and / and with
            // no line break.
            int truncatedLength = 9;
            digest = Base64.encodeToString(messageDigest.digest(), 0, truncatedLength, Base64.URL_SAFE | Base64.NO_WRAP);
            // replace padding with -
            digest = digest.replaceAll("=", "-");
        } catch (NoSuchAlgorithmException e) {
            Logger.debug(Gallevo.class.getName() + ":Invalid algorithm for computing digest", e);
        }
        return digest;
    }

    /**
     * Builds the request URL from the SDK key, driver id, installation id and service level, then
     * fetches it. A payload is decoded only from a 200 response that has a body. The status code
     * is always carried into the result, which is returned marked as cached.
     */
    public static AuthResult authenticate(GallevoConfiguration configuration, String installationId) {
        String urlString = String.format("https://api.sdk-vendor.example/sdk/v5/authenticate_sdk" +
                        "?apikey=%s&user_id=%s&installation_id=%s&service_level=%s",
                configuration.getSdkKey(),
                configuration.getDriverId(),
                installationId,
                configuration.getDriverAttributes().getServiceLevel().toString());

        // Keep the api key out of the log.
        Logger.debug("Network call to url %s", urlString.replaceFirst("apikey=[^&]*", "apikey=***"));
        final HttpResponse response = HttpFetcher.fetch(urlString);

        final AuthResultHolder.AuthResultBuilder builder = new AuthResultHolder.AuthResultBuilder();
        builder.statusCode = response.statusCode;
        if (response.statusCode == 200 && response.body != null) {
            builder.payload = TripPayload.fromBinary(response.body);
        }
        // A null payload here covers any non-200 status, a missing body, or fromBinary returning
        // null; an HTTP 401 is not logged as an error, but every other failure is.
        if (builder.payload == null) {
            if (HttpURLConnection.HTTP_UNAUTHORIZED != builder.statusCode) {
                Logger.error("Failed to verify acme api key.");
            }
        }
        final AuthResult authResult = new AuthResult(builder.payload, builder.statusCode);
        // The constructor clears cached, so it has to be set afterwards.
        authResult.cached = true;
        return authResult;
    }


    public static boolean isValidInputParameter(String param) {
        if (param == null || "".equals(param)) {
            return false;
        }
        final String SPECIAL_CHARS = "? \\\\&/;#";
        // The character class matches question mark, space, backslash, ampersand, slash, semicolon
        // and hash; any one of them anywhere rejects the string, so "driver 1" gives false and
        // "driver_1" gives true.
        return !param.matches(".*[" + SPECIAL_CHARS + "]+.*");
    }
}
