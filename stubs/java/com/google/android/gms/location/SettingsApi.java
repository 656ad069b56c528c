// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Settings are satisfied when the platform's GPS provider is enabled. */
public final class SettingsApi {
    SettingsApi() {
    }

    /**
     * The request argument is ignored, and only the GPS provider decides between SUCCESS and
     * RESOLUTION_REQUIRED, whereas Play services checks the settings the request asks for.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(
            GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        int code = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? CommonStatusCodes.SUCCESS : CommonStatusCodes.RESOLUTION_REQUIRED;
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
