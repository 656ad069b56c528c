/*
 * Base for trip event detectors: it holds the sink, local broadcast manager and trip start time
 * shared by subclasses, which receive GPS and motion points and are stopped with an end time.
 */
package com.gallevo.sdk.detection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointStore;

public abstract class EventDetector {
    protected DataPointStore eventSink;

    protected Event lastEvent = null;

    public final long tripStartTimestamp;

    LocalBroadcastManager broadcastManager;

    public EventDetector(DataPointStore eventSink, LocalBroadcastManager broadcastManager, long tripStartTimestamp) {
        this.eventSink = eventSink;
        this.broadcastManager = broadcastManager;
        this.tripStartTimestamp = tripStartTimestamp;
    }

    /**
     * Queues the event, then calls flushIfDue(true) on the sink straight away.
     */
    protected final void dispatch(Event e) {
        eventSink.queuePoint(e);
        eventSink.flushIfDue(true);
    }

    public abstract void stop(long stopTimestamp);

    public abstract void onMotion(Motion p);
    public abstract void onGps(GPS p);
}
