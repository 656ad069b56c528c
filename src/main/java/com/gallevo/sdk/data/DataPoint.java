/*
 * Base type for timestamped collected records: equality and hashing use only the timestamp, and
 * subclasses add their own fields to both. Each subclass reports a fixed upload size and can
 * override asMapForUpload. The default asMapForUpload reads the fields of the runtime subclass by
 * reflection and turns them into a name-to-value map.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.ReflectionFieldUtils;
import com.gallevo.sdk.utilities.GallevoParcelable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The root abstract object type for all the collected data types.
 */
public abstract class DataPoint extends GallevoParcelable implements Timestamped {
  public long timestamp;

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  public DataPoint() {

  }

  public DataPoint(DataPoint other) {
    this.timestamp = other.timestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DataPoint)) return false;

    DataPoint dataPoint = (DataPoint) o;

    return timestamp == dataPoint.timestamp;

  }

  @Override
  public int hashCode() {
    // Folds the 64-bit timestamp into 32 bits by XOR-ing its high and low halves, the same result
    // Long.hashCode gives.
    return (int) (timestamp ^ (timestamp >>> 32));
  }

  public abstract int uploadSizeBytes();

  /**
   * Converts this object to a map of its string, primitive and enum fields.
   *
   * @return Map from field name to field value.
   */
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> componentsMap = new HashMap<>();
    Field[] fields = ReflectionFieldUtils.getNonTransientFields(getClass());
    try {
      for (Field field : fields) {
        Class<?> fieldType = field.getType();
        // Strings and primitives go in as read (Field.get boxes primitives), enums go in by
        // name(), and every other field type, such as lists or nested objects, is skipped.
        if (String.class.isAssignableFrom(fieldType) || fieldType.isPrimitive()) {
          componentsMap.put(field.getName(), field.get(this));
        } else if (fieldType.isEnum()) {
          componentsMap.put(field.getName(), ((Enum) field.get(this)).name());
        }
      }
    } catch (IllegalAccessException illegalAccessException) {
      Logger.error(illegalAccessException.toString());
    }

    return componentsMap;
  }
}
