/*
 * Wraps a DriveStartInfo in an intent that has an action but no component, so the code that sends
 * it decides where it goes.
 */
package com.gallevo.sdk.utilities;

import android.content.Intent;

import com.gallevo.sdk.DriveStartInfo;

/**
 * Builds the drive start intent for the app's service, like its siblings drive_resume, drive_end
 * and accident in TripEventReceiver: the info goes under the extra "data".
 */
public final class DriveInfoConverter {
    public static Intent convert(DriveStartInfo driveStartInfo) {
        Intent intent = new Intent("com.gallevo.sdk.drive_start");
        intent.putExtra("data", driveStartInfo);
        return intent;
    }
}
