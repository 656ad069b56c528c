/*
 * Converts a Thrift trip payload to and from Thrift binary bytes and Thrift JSON text, and wraps
 * its nested event config and data bundle in the SDK's own types. fromBinary, fromJson and toJson
 * each return null when Thrift reports a TException.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.thrift.ThriftTripPayload;
import com.gallevo.sdk.utilities.Logger;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.transport.TMemoryBuffer;

public final class TripPayload extends ThriftTripPayload {

    public static TripPayload fromBinary(byte[] bytes) {
        TripPayload tripPayload = new TripPayload();
        try {
            TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());
            // Fills the pre-built instance in place; on TException it is dropped in favor of null.
            deserializer.deserialize(tripPayload, bytes);
        } catch (TException e) {
            Logger.error("Thrift deserialize error: %s", e.getMessage());
            tripPayload = null;
        }
        return tripPayload;
    }

    public final String toJson() {
        String json = null;
        try {
            // 4096 bytes is only the starting capacity; the buffer grows as write needs more.
            TMemoryBuffer textBuffer = new TMemoryBuffer(1024 * 4);
            write(new TJSONProtocol(textBuffer));
            // getArray exposes the whole backing array, so length() limits the copy to the bytes
            // actually written.
            json = new String(textBuffer.getArray(), 0, textBuffer.length());
        } catch (TException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static TripPayload fromJson(String json) {
        TripPayload tripPayload = new TripPayload();
        try {
            TDeserializer deserializer = new TDeserializer(new TJSONProtocol.Factory());
            // getBytes uses the platform default charset. A null json throws before the try block
            // can return null.
            deserializer.deserialize(tripPayload, json.getBytes());
        } catch (TException e) {
            e.printStackTrace();
            tripPayload = null;
        }
        return tripPayload;
    }

    public final EventConfig getEventConfig() {
        // Each call builds a fresh wrapper from the current eventConfig field.
        return new EventConfig(eventConfig);
    }

    public final DataBundle getDataBundle() {
        return new DataBundle(dataBundle);
    }
}
