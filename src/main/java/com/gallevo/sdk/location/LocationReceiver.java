/*
 * Dispatches three local broadcast actions to the TripManager: new GPS points, new motion points
 * and accident events from the detector manager. Each payload is read from an intent extra and
 * forwarded only when present.
 */
package com.gallevo.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.detection.DetectorManager;
import com.gallevo.sdk.thrift.ZDREventType;

/**
 * Forwards GPS, motion and accident broadcasts to the trip manager.
 */
final class LocationReceiver extends BroadcastReceiver {
    TripManager manager;

    public LocationReceiver(TripManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action must be non-null; actions not matched below are ignored.
        if (action.equals("kNotificationNewGPSPoint")) {
            // Both point broadcasts use the same extra key and differ only by action.
            GPS p = intent.getParcelableExtra("kKeyNewPoint");
            if (p != null) {
                this.manager.onGpsPoint(p);
            }
        } else if (action.equals("kNotificationNewMotionPoint")) {
            Motion p = intent.getParcelableExtra("kKeyNewPoint");
            if (p != null) {
                this.manager.onMotionPoint(p);
            }
        } else if (action.equals(DetectorManager.getIntentAction(ZDREventType.Accident))) {
            Event event = intent.getParcelableExtra("kNotificationEvent");
            // -1 is the default for a missing extra, and such accident broadcasts are dropped, as
            // are ones without an event.
            long tripStartTimestamp =
                    intent.getLongExtra("EventTripStartTimestamp", -1);

            if (event != null && tripStartTimestamp != -1) {
                this.manager.onAccident(event, tripStartTimestamp);
            }
        }
    }
}
