/*
 * Bundles a trip with its events, trail points and optional speed-limit query points into one
 * uploadable record. Instead of using the reflective base map, asMapForUpload builds a new map
 * that nests each part's own upload map under a fixed key and adds a summary_only flag. Equality
 * requires the same concrete class and compares every field, and hashCode chains the fields with
 * the multiplier 31. isPartOfTripSummary lists the record classes that belong to a summary.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripSummary extends DataPoint {
  public Trip trip;
  public List<Event> events;
  public List<TripTrail> tripTrail;
  @Nullable
  public List<LocationFix> speedLimitQueryPoints;
  public boolean summaryOnly;

  @Override
  public int uploadSizeBytes() {
    // A fixed 153600 bytes, which is 150 × 1024.
    return 153600;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() rather than using instanceof means a subclass instance never equals a
    // plain TripSummary. trip, events and tripTrail are dereferenced below, so they must be
    // non-null.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    TripSummary that = (TripSummary) o;

    if (summaryOnly != that.summaryOnly) {
      return false;
    }
    if (!trip.equals(that.trip)) {
      return false;
    }
    if (!events.equals(that.events)) {
      return false;
    }
    if (!tripTrail.equals(that.tripTrail)) {
      return false;
    }
    return speedLimitQueryPoints != null
        ? speedLimitQueryPoints.equals(that.speedLimitQueryPoints)
        : that.speedLimitQueryPoints == null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + trip.hashCode();
    result = 31 * result + events.hashCode();
    result = 31 * result + tripTrail.hashCode();
    result = 31 * result + (speedLimitQueryPoints != null ? speedLimitQueryPoints.hashCode() : 0);
    result = 31 * result + (summaryOnly ? 1 : 0);
    return result;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    // A new map is used instead of super.asMapForUpload, so the summary's own timestamp is not
    // uploaded.
    Map<String, Object> map = new HashMap<>();
    map.put("trip", trip.asMapForUpload());
    ArrayList<Map<String, Object>> listOfEventsMap = new ArrayList<>();
    for (Event event: events) {
      listOfEventsMap.add(event.asMapForUpload());
    }
    map.put("events", listOfEventsMap);
    List<Map<String, Object>> listOfTripTrailsMap = new ArrayList<>();
    for (TripTrail trailPoint: tripTrail) {
      listOfTripTrailsMap.add(trailPoint.asMapForUpload());
    }
    map.put("trail", listOfTripTrailsMap);
    // An empty list is treated like null, and the key is left out.
    if (speedLimitQueryPoints != null && !speedLimitQueryPoints.isEmpty()) {
      List<Map<String, Object>> listOfLocationFixMaps = new ArrayList<>();
      for (LocationFix queryPoint : speedLimitQueryPoints) {
        Map<String, Object> queryPointMap = new HashMap<>();
        // The fix's timestamp is uploaded under the key speedLimitBeginTimestamp.
        queryPointMap.put("speedLimitBeginTimestamp", queryPoint.timestamp);
        queryPointMap.put("latitude", queryPoint.latitude);
        queryPointMap.put("longitude", queryPoint.longitude);
        // rawSpeed is scaled by one million and truncated, so 12.3456789 becomes 12345678;
        // latitude, longitude and course are passed as stored.
        queryPointMap.put("rawSpeed", (int) (queryPoint.rawSpeed * 1e6));
        queryPointMap.put("course", queryPoint.course);
        listOfLocationFixMaps.add(queryPointMap);
      }
      map.put("speed_limit_query_points", listOfLocationFixMaps);
    }
    map.put("summary_only", summaryOnly);
    return map;
  }

  public static boolean isPartOfTripSummary(Class<? extends DataPoint> datapointClass) {
    // Exact class comparison with ==, so subclasses of these types return false.
    return datapointClass == TripSummary.class || datapointClass == Trip.class
        || datapointClass == Event.class || datapointClass == TripTrail.class
        || datapointClass == GPSDerivedFeature.class;
  }
}
