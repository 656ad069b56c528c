// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/** The stand-in's work is done when the call returns, so the result is already here. */
public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Delivers the result on the main looper. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /**
     * Returns at once, whereas the real await blocks for up to the timeout.
     */
    public R await(long time, TimeUnit unit) {
        return result;
    }
}
