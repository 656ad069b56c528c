/*
 * Reports facts about the running Android build: a version label computed once when the class
 * loads, yes/no checks against API levels 23, 15 and 17, and a permission check that counts any
 * device below API 23 as granted.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

public final class AndroidVersion {
    public static final String versionString;

    static {
        // A release build has codename "REL" and gets only the number, e.g. "23"; a preview build
        // appends its codename and, from API 23 on, the preview revision.
        String version = "" + Build.VERSION.SDK_INT;
        String codename = Build.VERSION.CODENAME;
        if (!"REL".equals(codename)) {
            version = version + " " + codename;
            if (Build.VERSION.SDK_INT >= 23) {
                version = version + "." + Build.VERSION.PREVIEW_SDK_INT;
            }
        }
        versionString = version;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isAtLeastIceCreamSandwichMr1() {
        return Build.VERSION.SDK_INT >= 15;
    }

    public static boolean isAtLeastJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= 17;
    }

    public static boolean checkPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < 23 || PermissionChecker.checkSelfPermission(context, permission) == 0;
    }
}
