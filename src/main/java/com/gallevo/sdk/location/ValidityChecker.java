/*
 * Re-authenticates the app against the backend once a day and reacts to the result. A 401 tears
 * down the SDK on the main thread, a 200 stores the response in SdkPreferences, and any other code
 * is only logged. scheduleChecks times the first run from the last stored authentication.
 */
package com.gallevo.sdk.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.database.SdkPreferences;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.GallevoEventHelper;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class runs periodically every 24 hrs and checks if the Gallevo application is still
 * valid or not. In the case the application is invalid (AuthResult with status code of 401
 * is received) , it shuts down the library.
 */
public final class ValidityChecker implements Runnable {

    public static void scheduleChecks(ScheduledExecutorService executorService,
                                      SdkPreferences preferences,
                                      ValidityChecker runnable) {
        // A null last-authentication time counts as now, which delays the first check by a full
        // day.
        Long lastAuthenticated = preferences.getLastAuthentication();
        long now = new Date().getTime();
        if (lastAuthenticated == null) {
            lastAuthenticated = now;
        }
        // 86400000 ms is 24 hours. If the last authentication was 10 h ago the delay is 14 h; if
        // it was 30 h ago, max(-6 h, 0) gives 0 and the check runs at once; the next line caps a
        // last-authentication time in the future at 24 h.
        long delay = Math.max(lastAuthenticated.longValue() + 86400000L -
                now, 0);
        delay = Math.min(86400000L, delay);
        executorService.scheduleWithFixedDelay(runnable,
                delay, 86400000L, TimeUnit.MILLISECONDS);
    }

    private Context context;
    private GallevoConfiguration configuration;
    private String installationId;

    public ValidityChecker(Context context, GallevoConfiguration config, String installationId) {
        this.context = context;
        this.configuration = config;
        this.installationId = installationId;
    }

    @Override
    public final void run() {
        // Runs synchronously on the executor thread; with fixed-delay scheduling the next check
        // starts 24 h after this one returns.
        AuthResult authResult = GallevoEventHelper.
                authenticate(configuration, installationId);

        if (authResult.statusCode == 401) {
            // Teardown is posted to the main looper instead of running on the executor thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Gallevo.teardown(new GallevoOperationCallback() {
                        @Override
                        public void onCompletion(GallevoOperationResult gallevoOperationResult) {
                            // Ignore
                        }
                    });
                }
            });
        } else if (authResult.statusCode != 200) {
            Logger.debug(authResult.statusCode + " error checking application validity");
        } else {
            Logger.debug("Application is still valid.");
            // Only a 200 response is passed to onAuthenticationResponse.
            SdkPreferences.from(context).onAuthenticationResponse(authResult);
        }
    }
}
