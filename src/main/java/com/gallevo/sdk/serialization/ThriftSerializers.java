/*
 * Encodes the upload maps into a compact binary form. serialize sets the buffer to little-endian
 * and hands the map to writeValue, which recurses through maps, collections and arrays. writeValue
 * writes one tag byte per value and uses writeVarint, zigzag and writeString for the bodies. The
 * single enum constant exposes one shared Serializer, which has no fields.
 */
package com.gallevo.sdk.serialization;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * The upload payload encoding: a compact, little-endian, type-tagged binary form of the upload
 * maps, written into a caller's buffer at its position. Not Thrift's own protocol.
 */
public enum ThriftSerializers {
  EMBEDDED;

  private static final Serializer SERIALIZER = new Serializer();

  public Serializer getSerializer() {
    return SERIALIZER;
  }

  /**
   * Each value is one tag byte and its body. Counts and string lengths are unsigned varints,
   * ints and longs zigzag varints, doubles and floats fixed little-endian, strings UTF-8 and map
   * keys untagged strings. Enums go as their name(). A value that does not fit in the buffer
   * throws BufferOverflowException.
   */
  public static final class Serializer {
    static final byte NULL = 0, FALSE = 1, TRUE = 2, INT = 3, LONG = 4, DOUBLE = 5, FLOAT = 6,
        STRING = 7, LIST = 8, MAP = 9;

    public void serialize(ByteBuffer buffer, Map<String, Object> map) {
      // The byte order stays set on the caller's buffer after the call; it governs the fixed-width
      // doubles and floats.
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      writeValue(buffer, map);
    }

    private static void writeValue(ByteBuffer buffer, Object value) {
      if (value == null) {
        buffer.put(NULL);
      } else if (value instanceof Boolean) {
        // Booleans carry no body: the tag alone holds the value.
        buffer.put((Boolean) value ? TRUE : FALSE);
      } else if (value instanceof Integer) {
        buffer.put(INT);
        writeVarint(buffer, zigzag((Integer) value));
      } else if (value instanceof Long) {
        buffer.put(LONG);
        writeVarint(buffer, zigzag((Long) value));
      } else if (value instanceof Double) {
        buffer.put(DOUBLE).putDouble((Double) value);
      } else if (value instanceof Float) {
        buffer.put(FLOAT).putFloat((Float) value);
      } else if (value instanceof String || value instanceof Enum) {
        buffer.put(STRING);
        writeString(buffer, value instanceof Enum ? ((Enum<?>) value).name() : (String) value);
      } else if (value instanceof Map) {
        Map<?, ?> map = (Map<?, ?>) value;
        buffer.put(MAP);
        // Entries follow the map's own iteration order, and a null key is written as the string
        // "null" by String.valueOf.
        writeVarint(buffer, map.size());
        for (Map.Entry<?, ?> entry : map.entrySet()) {
          writeString(buffer, String.valueOf(entry.getKey()));
          writeValue(buffer, entry.getValue());
        }
      } else if (value instanceof Collection) {
        buffer.put(LIST);
        writeVarint(buffer, ((Collection<?>) value).size());
        for (Object item : (Collection<?>) value) {
          writeValue(buffer, item);
        }
      } else if (value.getClass().isArray()) {
        // Elements of primitive arrays come back boxed from Array.get, so an int[] writes each
        // item as an INT value. Element types with no branch above throw IllegalArgumentException.
        int length = Array.getLength(value);
        buffer.put(LIST);
        writeVarint(buffer, length);
        for (int i = 0; i < length; i++) {
          writeValue(buffer, Array.get(value, i));
        }
      } else {
        throw new IllegalArgumentException("Cannot serialize " + value.getClass().getName());
      }
    }

    private static void writeString(ByteBuffer buffer, String s) {
      byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
      writeVarint(buffer, bytes.length);
      buffer.put(bytes);
    }

    private static long zigzag(long n) {
      // Maps small magnitudes to small unsigned numbers: 0→0, -1→1, 1→2, -2→3. An Integer is
      // widened to long before the shift.
      return (n << 1) ^ (n >> 63);
    }

    private static void writeVarint(ByteBuffer buffer, long n) {
      // Writes 7 bits per byte, low bits first, and sets the top bit on every byte but the last,
      // so 300 becomes 0xAC 0x02. The unsigned shift also ends the loop for negative input.
      while ((n & ~0x7FL) != 0) {
        buffer.put((byte) ((n & 0x7F) | 0x80));
        n >>>= 7;
      }
      buffer.put((byte) n);
    }
  }
}
