/*
 * Checks runtime permissions. When a permission is not yet granted, it either requests the
 * manifest permission or opens the system screen for writing settings, and it reports whether
 * access was already granted.
 */
package com.teldedex.batteryguru.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsHelper {
    public static final int WRITE_SETTINGS = 1;
    public static boolean checkPermission(Context context, String androidManifestPermission)
    {
        return ContextCompat.checkSelfPermission(context, androidManifestPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when already granted. Otherwise it starts the request and returns false,
     * and the answer reaches the activity's onRequestPermissionsResult under
     * requestReceivedConstant.
     */
    public static boolean requestPermissionIfNotAlreadyGranted(Activity context, String androidManifestPermission, int requestReceivedConstant)
    {
        if (!checkPermission(context, androidManifestPermission)) {
            ActivityCompat.requestPermissions(context, new String[] {androidManifestPermission}, requestReceivedConstant);

            return false;
        }

        return true;
    }

    /**
     * Opens the write-settings screen in a new task, since context need not be an activity, and
     * returns false until the user grants access.
     */
    @TargetApi(23)
    public static boolean requestPermissionToWriteIfNotAlreadyGranted(Context context) {
        if (!Settings.System.canWrite(context)) {
            Intent requestPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            requestPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(requestPermissionIntent);

            return false;
        }

        return true;
    }
}
