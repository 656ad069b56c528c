/*
 * Turns a base64 string holding a Thrift binary-encoded SDK key into an SdkKey, returning null
 * when either decoding step fails.
 */
package com.gallevo.sdk.data;

import android.util.Base64;

import com.gallevo.sdk.thrift.ThriftSdkKey;
import com.gallevo.sdk.utilities.Logger;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TTransport;

public final class SdkKey extends ThriftSdkKey {
    public static SdkKey decode(String json) {
        SdkKey k = null;
        try {
            // Flag 0 is Base64.DEFAULT; Base64.decode throws IllegalArgumentException on malformed
            // input, which is caught below.
            TTransport transport = new TMemoryInputTransport(Base64.decode(json, 0));
            TProtocol protocol = new TBinaryProtocol(transport);
            k = new SdkKey();
            k.read(protocol);
            Logger.debug("Sdk key: " + k.applicationId);
        } catch (IllegalArgumentException e) {
            Logger.debug("Error decoding base64 string for sdkkey: %s", e.getMessage());
            // Null tells callers the key is unusable; the partly read object is discarded.
            k = null;
        } catch (TException e2) {
            Logger.debug("Error decoding base64 string for sdkkey: %s", e2.getMessage());
            k = null;
        }
        return k;
    }
}
