/*
 * Logs and prints every intent the SDK delivers, with its action and the extra stored under
 * "data".
 */
package com.gallevo.example;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/** Gets the SDK's intents (drive start / resume / end, accident, location changes) and logs them. */
public class ExampleIntentService extends IntentService {

  public ExampleIntentService() {
    super("ExampleIntentService");
  }

  // Public so a test can hand it an intent directly.
  @Override
  public void onHandleIntent(Intent intent) {
    // A null intent, or one without extras, prints null for the missing parts instead of throwing.
    Bundle extras = intent != null ? intent.getExtras() : null;
    String line = "SDK intent " + (intent != null ? intent.getAction() : null)
        + " data=" + (extras != null ? extras.get("data") : null);
    Log.i("ExampleIntentService", line);
    System.out.println(line);
  }
}
