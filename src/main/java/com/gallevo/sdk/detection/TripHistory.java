/*
 * Static helpers fetch GPS fixes or motion samples in a time range. They ask the GallevoImpl
 * singleton for its driver store and pass the query to it. When there is no store, each call
 * returns a new empty list.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointStore;

import java.util.ArrayList;

/**
 * Reads recorded points back from the SDK's driver store, both ends inclusive and oldest first.
 * Without a set-up SDK there is no store and the lists are empty.
 */
public final class TripHistory {

  public static ArrayList<GPS> getGps(long startTimestamp, long endTimestamp) {
    DataPointStore store = store();
    return store == null ? new ArrayList<GPS>() : store.getGpsPoints(startTimestamp, endTimestamp);
  }

  public static ArrayList<Motion> getMotions(long startTimestamp, long endTimestamp) {
    DataPointStore store = store();
    return store == null ? new ArrayList<Motion>() : store.getMotions(startTimestamp, endTimestamp);
  }

  private static DataPointStore store() {
    GallevoImpl instance = GallevoImpl.getInstance();
    // A missing instance and a null store both lead to the empty result.
    return instance == null ? null : instance.getDriverStore();
  }
}
