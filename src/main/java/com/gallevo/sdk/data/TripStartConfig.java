/*
 * A final subclass of ThriftTrip that cannot be extended further. One constructor builds from an
 * existing ThriftTrip and the other builds an empty one.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.thrift.ThriftTrip;

/**
 * Adds no state. Both constructors defer to ThriftTrip.
 */
public final class TripStartConfig extends ThriftTrip {
    public TripStartConfig(ThriftTrip trip) {
        super(trip);
    }

    public TripStartConfig() {
        super();
    }

}
