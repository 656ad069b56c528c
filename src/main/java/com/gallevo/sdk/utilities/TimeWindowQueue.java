/*
 * Thread-safe list of timestamped points kept newest first, trimmed on each add to the points no
 * older than the window before the newest one. Range queries walk it from newest to oldest and
 * return matches oldest first.
 */
package com.gallevo.sdk.utilities;

import android.support.annotation.NonNull;

import com.gallevo.sdk.data.Timestamped;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class TimeWindowQueue<TDataPoint extends Timestamped> {
    private LinkedList<TDataPoint> points;

    private int windowMillis;
    private final Class<? extends TDataPoint> dataClass;

    public TimeWindowQueue(int windowSeconds, @NonNull Class<TDataPoint> type) {
        windowMillis = windowSeconds * 1000;
        dataClass = type;
        points = new LinkedList<TDataPoint>();
    }

    public synchronized void add(TDataPoint point) {
        if (point == null) {
            new IllegalStateException("Null datapoint: " + dataClass.getName());
            return;
        }
        int index = 0;

        final ListIterator<TDataPoint> it = points.listIterator();
        // Stops at the first point not newer than the new one, so the new point is inserted before
        // it; among equal timestamps, the latest added comes first.
        while (it.hasNext()) {
            if (it.next().getTimestamp() <= point.getTimestamp()) {
                break;
            }
            index += 1;
        }

        points.add(index, point);
        // Example: a 10 s window and a newest point at 50,000 ms give endTime 40,000; points below
        // 40,000 are dropped from the tail, one at exactly 40,000 stays, and a late point older
        // than that is removed right after insertion.
        long endTime = points.getFirst().getTimestamp() - windowMillis;

        try {
            while (points.getLast().getTimestamp() < endTime) {
                points.removeLast();
            }
        } catch (NoSuchElementException e) {
            Logger.debug("Illegal state: " + e.getMessage());
        }
    }

    public synchronized LinkedList<TDataPoint> getPoints() {
        return points;
    }

    public synchronized List<TDataPoint> getPointsInRange(long fromTime, long toTime) {
        return getPointsInRange(fromTime, toTime, true, true);
    }

    public synchronized List<TDataPoint> getPointsInRange(long fromTime, long toTime,
                                                          boolean includeStartRange,
                                                          boolean includeEndRange) {
        List<TDataPoint> result = new ArrayList<TDataPoint>();
        for (TDataPoint point : points) {
            // Break if we went out of range
            if (point.getTimestamp() < fromTime) {
                // Because the list is descending, the first point older than fromTime means every
                // later point is older too.
                break;
            }

            if (point.getTimestamp() > toTime) { continue; }
            if (!includeStartRange && point.getTimestamp() == fromTime) { continue; }
            if (!includeEndRange && point.getTimestamp() == toTime) { continue; }

            // Inserting at the front reverses the walk, so results come back in ascending time
            // order.
            result.add(0, point);
        }
        return result;
    }
}
