package com.gallevo.sdk.data;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.gallevo.sdk.utilities.ClockUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to be used to represent the detected activity of the user. This is a wrapper
 * class around the {@link com.google.android.gms.location.ActivityRecognitionResult}. The 'type'
 * and 'confidence' fields mirror those of {@link
 * com.google.android.gms.location.DetectedActivity}
 */
public class RecognizedActivity extends DataPoint {
  /**
   * The activity encoded in the Json format.
   */
  public String activity;

  @Override
  public boolean equals(Object o) {
    if (o instanceof RecognizedActivity) {
      RecognizedActivity other = (RecognizedActivity) o;
      // activity must be non-null on this instance, or equals and hashCode throw.
      return super.equals(other) && this.activity.equals(other.activity);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ activity.hashCode();
  }

  @Override
  public int uploadSizeBytes() {
    // Fixed size estimate, independent of the JSON length.
    return 120;
  }

  /**
   * Make an instance of the RecognizedActivity class from a given instance of {@link
   * com.google.android.gms.location.ActivityRecognitionResult}
   *
   * @param activityRecognitionResult instance to extract information from
   *
   * @return an instance of the class
   */
  public static RecognizedActivity fromActivityRecognitionResult(
      ActivityRecognitionResult activityRecognitionResult) {
    // Each probable activity becomes a type/confidence pair, in the order the result gives. Gson
    // writes them as an array like [{"type":0,"confidence":80}].
    List<DetectedActivityProxy> activityProxies = new ArrayList<>();
    for (DetectedActivity detectedActivity: activityRecognitionResult.getProbableActivities()) {
      DetectedActivityProxy detectedActivityProxy = new DetectedActivityProxy();
      detectedActivityProxy.type = detectedActivity.getType();
      detectedActivityProxy.confidence = detectedActivity.getConfidence();
      activityProxies.add(detectedActivityProxy);
    }
    Gson gson = new Gson();
    String activityJson = gson.toJson(activityProxies);
    RecognizedActivity recognizedActivity = new RecognizedActivity();
    // The result's time is elapsed-realtime millis since boot and is converted before it is stored
    // as timestamp.
    recognizedActivity.timestamp = ClockUtils.toWallClock(
        activityRecognitionResult.getElapsedRealtimeMillis());
    recognizedActivity.activity = activityJson;

    return recognizedActivity;
  }

  /**
   * Only these two fields end up in the JSON, since Gson serializes this object instead of
   * DetectedActivity.
   */
  private static class DetectedActivityProxy {
    public int type;
    public int confidence;
  }
}
