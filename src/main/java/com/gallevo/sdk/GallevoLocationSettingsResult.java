/*
 * Reports why location settings fall short of high-accuracy tracking, as a list of causes plus the
 * Play services result when there is one.
 */
package com.gallevo.sdk;

import com.google.android.gms.location.LocationSettingsResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An empty errors list means the location settings allow high-accuracy tracking.
 */
public final class GallevoLocationSettingsResult implements Serializable {
  public enum Error {
    GOOGLE_PLAY_SERVICES_CONNECTION_ERROR,
    GOOGLE_PLAY_SERVICES_ERROR_RESULT,
    AIRPLANE_MODE_ON
  }

  /**
   * Starts empty, so a fresh result means no problems.
   */
  public List<Error> errors = new ArrayList<>();
  /** Set with GOOGLE_PLAY_SERVICES_ERROR_RESULT. Not serializable, so it does not survive an Intent. */
  public transient LocationSettingsResult locationSettingsResultFromGooglePlayService;
}
