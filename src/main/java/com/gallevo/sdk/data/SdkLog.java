/*
 * Log record stamped with build, device and caller details. newSdkLog fills in every field except
 * userId from the platform Build values and the current wall clock, capping the lengths of the
 * text fields. Equality and hashing compare every field, including userId.
 */
package com.gallevo.sdk.data;

import android.os.Build;

import java.util.Date;

public class SdkLog extends DataPoint {
  /**
   * newSdkLog leaves this null, and equals and hashCode both dereference it, so it must be
   * assigned before either is called.
   */
  public String userId;
  public String buildVersion; // e.g. "android-3.3.0"
  public String deviceVersion; // Android SDK level
  public String deviceType; // manufacturer and model
  public String componentClass;
  public String componentMethod;
  public int level; // see LogLevel class
  public String message; // log message

  public static final class LogLevel {
    /**
     * Lower numbers mark more severe levels, from ERROR at 1 to DEBUG at 4.
     */
    public static int ERROR = 1;
    public static int WARN = 2;
    public static int INFO = 3;
    public static int DEBUG = 4;
  }

  public static SdkLog newSdkLog(int level, String message, String klass, String method) {
    SdkLog sdkLog = new SdkLog();
    sdkLog.buildVersion = "android-3.3.0";
    sdkLog.deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
    // Concatenating with "" turns the SDK level int into its decimal string.
    sdkLog.deviceVersion = Build.VERSION.SDK_INT + "";
    sdkLog.level = level;
    // message, klass and method must be non-null. The message is cut to its first 128 characters
    // and then trimmed, so a 200-character message keeps characters 0 to 127, minus any whitespace
    // at its ends.
    sdkLog.message = message.substring(0, Math.min(message.length(), 128)).trim();
    // Class and method names are cut to 64 characters and are not trimmed.
    sdkLog.componentClass = klass.substring(0, Math.min(klass.length(), 64));
    sdkLog.componentMethod = method.substring(0, Math.min(method.length(), 64));
    // Wall-clock time in milliseconds since the epoch at the moment the log is created.
    sdkLog.timestamp = new Date().getTime();
    return sdkLog;
  }

  @Override
  public int uploadSizeBytes() {
    return 296;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SdkLog)) {
      return false;
    }
    SdkLog sl = (SdkLog) o;
    return super.equals(o) &&
        userId.equals(sl.userId) &&
        buildVersion.equals(sl.buildVersion) &&
        deviceVersion.equals(sl.deviceVersion) &&
        deviceType.equals(sl.deviceType) &&
        componentClass.equals(sl.componentClass) &&
        componentMethod.equals(sl.componentMethod) &&
        level == sl.level &&
        message.equals(sl.message);
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^
        userId.hashCode() ^
        buildVersion.hashCode() ^
        deviceVersion.hashCode() ^
        deviceType.hashCode() ^
        componentClass.hashCode() ^
        componentMethod.hashCode() ^
        level ^
        message.hashCode();
  }
}
