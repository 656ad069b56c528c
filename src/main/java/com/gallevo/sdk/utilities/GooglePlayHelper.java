/*
 * Wraps Google Play services location calls. logOnFailure attaches a logging callback to a pending
 * status. checkHighAccuracyLocationSettings connects a temporary GoogleApiClient and asks whether
 * the device settings satisfy a high-accuracy location request. It reports any problems in a
 * GallevoLocationSettingsResult. The check can block for about ten seconds, five to connect and
 * five for the settings answer, so it first compares the current looper with the main looper.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.gallevo.sdk.GallevoLocationSettingsResult;

import java.util.concurrent.TimeUnit;

public class GooglePlayHelper {

    /**
     * Logs only failures, as the label followed by the readable name of the status code; a success
     * produces no output.
     */
    public static void logOnFailure(PendingResult<Status> pendingResult, final String label) {
        pendingResult.setResultCallback(new ResultCallback<Status>() {
            public final void onResult(Status status) {
                if (!status.isSuccess()) {
                    String message = "Failed: " + label + " -> " + CommonStatusCodes.getStatusCodeString(status.getStatusCode());
                    Logger.log(message);
                    new IllegalStateException(message);
                }
            }
        });
    }

    public static GallevoLocationSettingsResult checkHighAccuracyLocationSettings(Context context) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            new IllegalStateException("GooglePlayApiHelper#checkIsHighAccuracyLocationEnabledSync called on main thread");
        }
        GoogleApiClient apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        // Waits up to 5 seconds; a timeout or any other connection failure is recorded as a
        // connection error, and the settings request is skipped.
        ConnectionResult connectionResult = apiClient.blockingConnect(5, TimeUnit.SECONDS);
        GallevoLocationSettingsResult settingsResult = new GallevoLocationSettingsResult();
        if (!connectionResult.isSuccess()) {
            Logger.log(GooglePlayHelper.class + ":Play services connection failed - " + connectionResult.getErrorCode());
            settingsResult.errors.add(GallevoLocationSettingsResult.Error.GOOGLE_PLAY_SERVICES_CONNECTION_ERROR);
        } else {
            LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // Waits up to 5 seconds for the answer. On failure the raw Play services result is
            // stored on the returned object next to the error.
            LocationSettingsResult locationSettingsResult = LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequestBuilder.build()).await(5, TimeUnit.SECONDS);
            if (!locationSettingsResult.getStatus().isSuccess()) {
                settingsResult.errors.add(GallevoLocationSettingsResult.Error.GOOGLE_PLAY_SERVICES_ERROR_RESULT);
                settingsResult.locationSettingsResultFromGooglePlayService = locationSettingsResult;
            }
        }
        // Runs after either branch, so the temporary client is released before returning; a
        // successful check adds no error.
        apiClient.disconnect();
        return settingsResult;
    }
}
