package com.gallevo.sdk.data;

import com.gallevo.sdk.thrift.ThriftTrip;

/**
 * Adds no state. Both constructors defer to ThriftTrip.
 */
public final class Trip2 extends ThriftTrip {
    public Trip2(ThriftTrip trip) {
        super(trip);
    }

    public Trip2() {
        super();
    }

}
