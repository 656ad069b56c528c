/*
 * Assembles trip-level data from a DataPointStore. getTripTrail builds the time-sorted trail for a
 * span: the stored trail, plus the first and last GPS fixes within 30 m accuracy outside it, plus
 * start and end points for each mapped event. buildTripSummary and computeDistance both work from
 * that trail; the first adds events and optional speed-limit query points, and the second sums
 * segment lengths. saveTrip records an accident debug timestamp before saving the trip.
 */
package com.gallevo.sdk.utilities;

import com.google.android.gms.location.LocationRequest;
import com.gallevo.sdk.detection.accident.AccidentRecord;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.LocationFix;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.database.SdkPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TripUtils {

    /**
     * speedLimitQueryPoints is set only when addSpeedLimitQueryPoints is true; otherwise it keeps
     * whatever value a new TripSummary starts with.
     */
    public static TripSummary buildTripSummary(Trip trip, DataPointStore dataPointStore,
                                               boolean addSpeedLimitQueryPoints) {
        TripSummary tripSummary = new TripSummary();
        tripSummary.timestamp = trip.timestamp;
        tripSummary.trip = trip;

        tripSummary.events = dataPointStore.getEvents(trip.timestamp, trip.timestampEnd);
        tripSummary.tripTrail = getTripTrail(dataPointStore, trip.timestamp, trip.timestampEnd);
        if (addSpeedLimitQueryPoints) {
            List<TripTrail> speedLimitPoints = new ArrayList<>();
            // Only trail points flagged as speed-limit points are passed on, together with the
            // GPS-derived features over the trip's span.
            for (TripTrail trailPoint : tripSummary.tripTrail) {
                if (trailPoint.isSpeedLimitPoint) {
                    speedLimitPoints.add(trailPoint);
                }
            }

            List<GPSDerivedFeature> gpsDerivedFeatureList = dataPointStore.getDataPoints(
                    GPSDerivedFeature.class,
                    trip.timestamp,
                    trip.timestampEnd,
                    -1);

            final List<LocationFix> speedLimitQueryPoints =
                    SpeedLimitFeatures.buildSpeedLimitPoints(gpsDerivedFeatureList,
                            speedLimitPoints);
            tripSummary.speedLimitQueryPoints = speedLimitQueryPoints;
        }
        return tripSummary;
    }

    public static void saveTrip(SdkPreferences preferences,
                                final DataPointStore dataPointStore,
                                Trip trip) {
        boolean setTripEndDebugTimestamp = false;
        List<Event> events = dataPointStore.getEvents(trip.timestamp, trip.timestampEnd);
        for (Event event : events) {
            // One real accident is enough, so the loop stops at the first one it finds.
            if (AccidentRecord.isRealAccident(event)) {
                setTripEndDebugTimestamp = true;
                break;
            }
        }

        // This is the end timestamp of the last trip where an accident occurred.
        if (setTripEndDebugTimestamp) {
            Logger.debug("Set debug timestamp on accident: %d", trip.timestampEnd);
            preferences.setDebugTimestamp(trip.timestampEnd);
        }
        Logger.debug("Saving Trip: " + trip.timestamp + "." + trip.timestampEnd);
        dataPointStore.saveTrip(trip);
    }

    public static double computeDistance(DataPointStore store, Trip trip) {
        // Sums straight segments between consecutive trail points, including the added GPS
        // endpoints and event points; fewer than two points give 0. Example: points A, B, C give
        // d(A,B) + d(B,C).
        List<TripTrail> tripTrail = getTripTrail(store, trip.timestamp, trip.timestampEnd);
        double distance = 0;
        for (int i = 1; i < tripTrail.size(); ++i) {
            distance += GeoUtils.distanceMeters(tripTrail.get(i-1).latitude,
                    tripTrail.get(i-1).longitude,
                    tripTrail.get(i).latitude,
                    tripTrail.get(i).longitude);
        }
        return distance;
    }

    public static String nullIfEmpty(String str) {
        // Only the empty string maps to null; null and every other string come back unchanged.
        return "".equals(str) ? null : str;
    }

    public static LocationRequest createLocationRequest() {
        // The normal and fastest update intervals are both 1 s, at high-accuracy priority.
        final long updateIntervalMillis = 1000;
        return new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(updateIntervalMillis)
                .setFastestInterval(updateIntervalMillis);
    }

    public static List<TripTrail> getTripTrail(DataPointStore dataPointStore, long startTimestamp, long endTimestamp) {
        final List<TripTrail> tripTrailList = dataPointStore.getDataPoints(TripTrail.class, startTimestamp, endTimestamp, -1);
        final List<GPS> firstGPSPoints;
        final List<GPS> lastGPSPoints;
        GPS firstGoodGpsPoint = null;
        GPS lastGoodGpsPoint = null;

        // With no stored trail, both ends are searched in the same full-span GPS list, so a single
        // good fix can be added at both the start and the end.
        if (tripTrailList.isEmpty()) {
            firstGPSPoints  = dataPointStore.getGpsPoints(startTimestamp, endTimestamp);
            lastGPSPoints = firstGPSPoints;
        } else {
            // The GPS queries stop 1 ms short of the first and last trail timestamps.
            firstGPSPoints  = dataPointStore.getGpsPoints(startTimestamp, tripTrailList.get(0).timestamp - 1);
            lastGPSPoints = dataPointStore.getGpsPoints(tripTrailList.get(tripTrailList.size() - 1).timestamp + 1, endTimestamp);
        }
        // Find the first and last GPS points with a horizontal accuracy of at most 30 meters.
        for (int i = 0; i < firstGPSPoints.size(); ++i) {
            if (firstGPSPoints.get(i).horizontalAccuracy <= 30) {
                firstGoodGpsPoint = firstGPSPoints.get(i);
                break;
            }
        }
        // The start search scans forward and the end search scans backward, each taking the first
        // fix it finds within 30 m.
        for (int i = lastGPSPoints.size() - 1; i >= 0; --i) {
            if (lastGPSPoints.get(i).horizontalAccuracy <= 30) {
                lastGoodGpsPoint = lastGPSPoints.get(i);
                break;
            }
        }
        if (firstGoodGpsPoint != null) {
            tripTrailList.add(0, TripTrail.getTripTrailPoint(firstGoodGpsPoint));
        }
        if (lastGoodGpsPoint != null) {
            tripTrailList.add(TripTrail.getTripTrailPoint(lastGoodGpsPoint));
        }
        // Events are added only when some trail or GPS point exists, so a trip with neither
        // returns an empty list even if events were recorded.
        if (!tripTrailList.isEmpty()) {
            // Add the events to the trip trail.
            final List<Event> events = dataPointStore.getEvents(startTimestamp, endTimestamp);
            for (Event event : events) {
                // Events with no public type mapping are skipped, as in toGallevoEvent.
                if (DataTypeMapper.toGallevoEventType(event.eventType) != null) {
                    // Add 2 points for the event.
                    TripTrail start = new TripTrail();
                    // Each added point takes the event's own start or end time and coordinates.
                    start.timestamp = event.timestamp;
                    start.latitude = event.latitudeStart;
                    start.longitude = event.longitudeStart;
                    tripTrailList.add(start);

                    TripTrail end = new TripTrail();
                    end.timestamp = event.timestampEnd;
                    end.latitude = event.latitudeEnd;
                    end.longitude = event.longitudeEnd;
                    tripTrailList.add(end);
                }
            }
            // Only sort if trip trail has any points.
            // Sort the elements again based on the timestamp.
            Collections.sort(tripTrailList, new Comparator<TripTrail>() {
                // Comparing instead of subtracting avoids overflow when a long difference is
                // narrowed to int; Collections.sort is stable, so equal timestamps keep their
                // insertion order.
                public int compare(TripTrail p1, TripTrail p2) {
                    return p1.timestamp < p2.timestamp ? -1 : (p1.timestamp == p2.timestamp ? 0 : 1);
                }
            });
        }
        return tripTrailList;
    }

}
