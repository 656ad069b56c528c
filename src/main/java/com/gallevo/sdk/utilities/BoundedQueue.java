/*
 * Thread-safe FIFO that keeps only the newest maxSize items: each add appends at the tail, then
 * removes from the head until the size fits.
 */
package com.gallevo.sdk.utilities;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public final class BoundedQueue<T> {

    private LinkedList<T> items;

    private int maxSize;
    private final Class<T> dataClass;

    public BoundedQueue(int maxSize, @NonNull Class<T> type) {
        this.maxSize = maxSize;
        dataClass = type;
        items = new LinkedList<T>();
    }

    public synchronized void add(T item) {
        // A null item returns without changing the queue.
        if (item == null) {
            new IllegalStateException("Null datapoint: " + dataClass.getName());
            return;
        }
        items.add(item);

        try {
            // Example: with maxSize 3 holding a, b, c, adding d leaves b, c, d; with maxSize 0
            // every added item is removed at once.
            while (items.size() > maxSize) {
                items.poll();
            }
        } catch (NoSuchElementException e) {
            Logger.debug("Illegal state: " + e.getMessage());
        }
    }

    public synchronized LinkedList<T> getItems() {
        return items;
    }
}
