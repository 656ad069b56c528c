/*
 * Checks that PointPayloadEncoder.encode returns gzip data whose decompressed bytes contain each
 * event's type name, its data string and a latitude as a little-endian double. It does this by
 * searching the raw bytes rather than decoding them. That way the test holds whatever framing the
 * encoder puts around the values.
 */
package com.gallevo.sdk.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.thrift.ZDREventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class PointPayloadEncoderTest {
  @Test
  public void gzipBytesCarryEveryPointsValues() throws IOException {
    Event first = new Event();
    first.eventType = ZDREventType.HardBrake;
    first.latitudeStart = 37.125;
    Event second = new Event();
    second.eventType = ZDREventType.PhoneUse;
    second.data = "{\"duration\":42}";

    byte[] raw = gunzip(PointPayloadEncoder.encode(Arrays.asList(first, second)));
    assertTrue(contains(raw, "HardBrake".getBytes(StandardCharsets.UTF_8)));
    assertTrue(contains(raw, "PhoneUse".getBytes(StandardCharsets.UTF_8)));
    assertTrue(contains(raw, second.data.getBytes(StandardCharsets.UTF_8)));
    // 37.125 is exact in binary, so its eight little-endian bytes are a fixed pattern the encoder
    // must write unchanged for the search to match.
    assertTrue(contains(raw,
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(37.125).array()));
  }

  private static byte[] gunzip(byte[] gzipped) throws IOException {
    // Every gzip stream begins with the byte 0x1f; the check fails fast when encode returns
    // uncompressed bytes.
    assertEquals((byte) 0x1f, gzipped[0]);
    InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    // read returns -1 at the end of the stream, which stops the loop; with a non-empty buffer it
    // does not return 0 before that.
    for (int n; (n = in.read(chunk)) > 0; ) {
      out.write(chunk, 0, n);
    }
    return out.toByteArray();
  }

  private static boolean contains(byte[] haystack, byte[] needle) {
    outer:
    for (int i = 0; i + needle.length <= haystack.length; i++) {
      for (int j = 0; j < needle.length; j++) {
        if (haystack[i + j] != needle[j]) {
          continue outer;
        }
      }
      return true;
    }
    return false;
  }
}
