/*
 * Identity record for the driver and the installation. equals compares every string null-safely on
 * top of DataPoint's fields, and hashCode hashes the same values.
 */
package com.gallevo.sdk.data;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * Who drives on this installation. attributes and deviceInfo are JSON object strings.
 */
public class Driver extends DataPoint {
  public String applicationId;
  public String installationId;
  public String userId;
  public String groupId;
  /**
   * Holds the attributes JSON, such as GallevoDriverAttributes.getJsonForUpload returns.
   */
  public String attributes;
  public String deviceInfo;

  @Override
  public int uploadSizeBytes() {
    return 512;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Driver)) return false;

    Driver driver = (Driver) o;

    return super.equals(o) &&
        TextUtils.equals(applicationId, driver.applicationId) &&
        TextUtils.equals(installationId, driver.installationId) &&
        TextUtils.equals(userId, driver.userId) &&
        TextUtils.equals(groupId, driver.groupId) &&
        TextUtils.equals(attributes, driver.attributes) &&
        TextUtils.equals(deviceInfo, driver.deviceInfo);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode accepts null entries, in line with TextUtils.equals treating two nulls as
    // equal.
    return Arrays.hashCode(new Object[] {super.hashCode(), applicationId, installationId, userId,
        groupId, attributes, deviceInfo});
  }
}
