/*
 * Snapshot of the configuration, foreground status and drive-in-progress flag.
 */
package com.gallevo.sdk;

public final class GallevoState {
  public GallevoConfiguration gallevoConfiguration;
  public boolean isForegroundService;
  public boolean isDriveInProgress;
}
