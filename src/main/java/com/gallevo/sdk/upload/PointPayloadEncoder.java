package com.gallevo.sdk.upload;

import com.gallevo.sdk.serialization.ThriftSerializers;
import com.gallevo.sdk.data.DataPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * A utility to encode list of data-points in a minimal raw binary format.
 */
public final class PointPayloadEncoder {

  public final short version = 3;

  /**
   * Compresses the whole array as one gzip stream. Closing the gzip stream writes the trailer, so
   * the bytes are read only after close. Returns null on IOException.
   */
  private static byte[] gzip(byte[] data) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(bos);
      gos.write(data);
      gos.close();
      bos.close();

      return bos.toByteArray();

    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Serializes a list of {@link DataPoint} as a map of upload maps
   * and returns the gzip-compressed bytes, or null if compression fails.
   */
  public static <T extends DataPoint> byte[] encode(List<T> dataPoints) {

    List<Map<String, Object>> pointObjectList = new ArrayList<Map<String, Object>>();

    // Points keep list order. An empty list still yields a map holding an empty "data_points"
    // list.
    for (DataPoint point : dataPoints) {
      pointObjectList.add(point.asMapForUpload());
    }

    Map<String, Object> dataPointMap = new HashMap<String, Object>();
    dataPointMap.put("data_points", pointObjectList);

    // Buffer size is estimated from the map's text length.
    ByteBuffer buffer = ByteBuffer.allocate(4 +
        32 +
        2 * dataPointMap.toString().length())
        .order(ByteOrder.LITTLE_ENDIAN);


    ThriftSerializers.EMBEDDED.getSerializer().serialize(buffer, dataPointMap);

    ((Buffer) buffer).flip();
    // flip() set the limit to the bytes written, so rawdata holds only the serialized data and not
    // the unused rest of the estimate.
    byte[] rawdata = new byte[buffer.limit()];
    buffer.get(rawdata);

    return gzip(rawdata);
  }

}
