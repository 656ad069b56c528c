/*
 * Filters messages by level and writes them to logcat. Each public method maps to one
 * ZDRClientLogLevel and one android.util.Log priority, then calls write, which drops messages
 * below the current level and formats the rest. The level is shared by all threads through a
 * volatile field and starts at Info.
 */
package com.gallevo.sdk.utilities;

import android.util.Log;

import com.gallevo.sdk.thrift.ZDRClientLogLevel;

import java.util.IllegalFormatException;

/**
 * Writes the SDK's messages to logcat under one tag; messages below the level set by the SDK
 * settings are dropped. Stored logs go through SdkLogger instead.
 */
public final class Logger {
  private static final String TAG = "Gallevo";
  private static volatile ZDRClientLogLevel logLevel = ZDRClientLogLevel.Info;

  private Logger() {}

  public static void setLogLevel(ZDRClientLogLevel level) {
    logLevel = level;
  }

  public static void verbose(String format, Object... args) {
    write(ZDRClientLogLevel.Verbose, Log.VERBOSE, format, args);
  }

  public static void debug(String format, Object... args) {
    write(ZDRClientLogLevel.Debug, Log.DEBUG, format, args);
  }

  public static void info(String format, Object... args) {
    write(ZDRClientLogLevel.Info, Log.INFO, format, args);
  }

  public static void log(String format, Object... args) {
    info(format, args);
  }

  public static void error(String format, Object... args) {
    write(ZDRClientLogLevel.Error, Log.ERROR, format, args);
  }

  private static void write(ZDRClientLogLevel level, int priority, String format, Object... args) {
    // A message passes when its level's value is at least the current level's value.
    if (level.getValue() < logLevel.getValue()) {
      return;
    }
    // With no arguments the format is never applied, so "100%" prints as it is; a null format
    // prints "null".
    String message = String.valueOf(format);
    if (args.length > 0) {
      try {
        // For example, log("geofence error %d", -1) writes "geofence error -1". A conversion that
        // does not match its argument falls back to the raw format.
        message = String.format(format, args);
      } catch (IllegalFormatException e) {
        // A message with no placeholders for its arguments is written as it is.
      }
    }
    Log.println(priority, TAG, message);
  }
}
