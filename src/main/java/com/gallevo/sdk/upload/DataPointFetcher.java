/*
 * Reads stored points of one data type within a time window and a row limit, turning trips into
 * trip summaries. For Trip and TripSummary it loads trips from the store and builds one summary
 * per trip with TripUtils. It asks for speed-limit query points when the event config uses posted
 * speed limits, and stamps each summary with the data bundle's summaryOnly flag. Other types that
 * map to a point class are read from the store directly.
 */
package com.gallevo.sdk.upload;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripPayload;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.DataBundle;
import com.gallevo.sdk.database.DataPointStore;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.TripUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to fetch data points from database including trips and trip summaries.
 */
public final class DataPointFetcher {
    private final DataPointStore database;
    /**
     * The data bundle and event config are read from this payload on every trip fetch.
     */
    private final TripPayload sdkConfig;

    public DataPointFetcher(DataPointStore database, TripPayload sdkConfig) {
        this.database = database;
        this.sdkConfig = sdkConfig;
    }

    public final List<? extends DataPoint> fetchDataPoints(ZDRDataType type,
                                                    long startTimestamp, long endTimestamp, int limit) {
        List<? extends DataPoint> dataPoints;

        // Both types take the trip path, so a Trip request also returns TripSummary objects, one
        // per trip, in the order the store returned the trips.
        if (type == ZDRDataType.TripSummary || type == ZDRDataType.Trip) {
            DataBundle uploadSettings = sdkConfig.getDataBundle();
            boolean addSpeedLimitQueryPoints = sdkConfig.getEventConfig().usesPostedSpeedLimit();
            List<TripSummary> summaries = new ArrayList<TripSummary>();
            List<Trip> trips = database.getTrips(startTimestamp, endTimestamp, limit);
            for (Trip trip: trips) {
                TripSummary tripSummary = TripUtils.buildTripSummary(trip, database, addSpeedLimitQueryPoints);
                // Every summary carries the summaryOnly flag from the current sensor-batch
                // sdkConfig.
                tripSummary.summaryOnly = uploadSettings.summaryOnly;
                summaries.add(tripSummary);
            }
            dataPoints = summaries;

        } else if (DataTypeMapper.toDataPointClass(type) != null) {
            dataPoints = database.getDataPoints(
                DataTypeMapper.toDataPointClass(type), startTimestamp, endTimestamp, limit);

        } else {
            new IllegalStateException(
                "Unable to fetch data points of unknown type: " + type.name());
            dataPoints = new ArrayList<DataPoint>();
        }
        return dataPoints;
    }
}
