package com.gallevo.sdk.utilities;

import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.data.SdkLog;

/**
 * Helper class to store SDK logs.
 */
public final class SdkLogger {

    /**
     * Stores log
     *
     * @param log the SdkLog object
     */
    public static void log(SdkLog log) {
        // The instance or its driver store may not be available yet.
        GallevoImpl instance = GallevoImpl.getInstance();
        // Logs arriving in this state are dropped, not queued.
        if (instance == null || instance.getDriverStore() == null) {
            return;
        }
        GallevoImpl.getInstance().getDriverStore().saveSdkLog(log);
    }

}
