/*
 * Thin subclass of the Thrift data bundle, built empty or by copying an existing bundle.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.thrift.ThriftDataBundle;

public final class DataBundle extends ThriftDataBundle {
    public DataBundle() {
        super();
    }

    public DataBundle(ThriftDataBundle dataBundle) {
        super(dataBundle);
    }
}
