/*
 * Drives the Settings app-info screen through accessibility events to force-stop an app, but only
 * when the foreground task's base activity belongs to this app. On a window change, it clicks the
 * enabled stop button, then clicks OK in the confirmation dialog on a later event. When a later
 * window shows the stop button disabled, it returns to RunningAppsActivity. The two flags carry
 * this progress from one event to the next. Below API 18 it only shows a toast. An inner helper
 * looks up string resources in another package by name.
 */
package com.teldedex.batteryguru.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.Logger;
import com.teldedex.batteryguru.utility.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class StopAppService extends AccessibilityService {

    /**
     * Used to keep track of the force stop steps.
     */
    private boolean clickedForceStop = false;
    /**
     * clickedForceStop is cleared once OK is clicked. stoppedApp is cleared once the service has
     * returned to RunningAppsActivity, so it returns there once per stop.
     */
    private boolean stoppedApp = false;

    private String TAG = Helper.getTag(getClass());

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

        Logger.log("ACC::onAccessibilityEvent: " + accessibilityEvent.getEventType());

        // Other event types are only logged, so each step of the flow waits for a new window to
        // appear.
        if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == accessibilityEvent.getEventType()) {
            // findAccessibilityNodeInfosByViewId, used in forceStopApp, exists only from API 18,
            // so older devices get the toast on every window change instead.
            if (Build.VERSION.SDK_INT >= 18) {
                forceStopApp(accessibilityEvent);
            } else {
                Toast.makeText(this, getString(R.string.toast_warning_feature_supported_on_18), Toast.LENGTH_LONG).show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void forceStopApp(AccessibilityEvent accessibilityEvent) {
        AccessibilityNodeInfo nodeInfo = accessibilityEvent.getSource();
        Logger.log("ACC::onAccessibilityEvent: nodeInfo=" + nodeInfo);
        if (nodeInfo != null) {
            // This keeps the clicks to windows reached from this app, so Settings opened some
            // other way is left alone.
            if (wasCalledFromThisPackage()) {
                List<AccessibilityNodeInfo> stopNodes = new ArrayList<>();
                // Above API 22 the stop button is searched under the right_button ID, otherwise
                // under left_button; force_stop_button matches are appended after these.
                stopNodes.addAll(nodeInfo.findAccessibilityNodeInfosByViewId(Build.VERSION.SDK_INT > 22 ? "com.android.settings:id/right_button" : "com.android.settings:id/left_button"));
                stopNodes.addAll(nodeInfo.findAccessibilityNodeInfosByViewId("com.android.settings:id/force_stop_button"));
                // Only the first matching node is handled.
                for (AccessibilityNodeInfo node : stopNodes) {
                    Logger.log("ACC::onAccessibilityEvent: left_button " + node.getText());
                    // An enabled button is pressed; a disabled one, seen after OK was clicked,
                    // means the app has already stopped and the flow returns to the app list.
                    if (node.isEnabled()) {
                        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        clickedForceStop = true;
                    } else if (stoppedApp) {
                        goBack();
                        stoppedApp = false;
                    }
                    node.recycle();
                    break;
                }

                List<AccessibilityNodeInfo> okNodes = nodeInfo.findAccessibilityNodeInfosByViewId("android:id/button1");
                for (AccessibilityNodeInfo node : okNodes) {
                    Logger.log("ACC::onAccessibilityEvent: button1 " + node.getText());
                    // OK is clicked only after this service pressed stop, so an unrelated dialog's
                    // button1 is left alone.
                    if (clickedForceStop) {
                        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        clickedForceStop = false;
                        stoppedApp = true;
                    }
                    node.recycle();
                    break;
                }
            }
            // The source node is recycled whether or not the window came from this package.
            nodeInfo.recycle();
        }
    }

    private void goBack() {
        Intent intent = new Intent(this, RunningAppsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed to start an activity from a service
        this.startActivity(intent);
    }

    private boolean wasCalledFromThisPackage() {
        // Whatever getCallingPackageName returns, including its default when the lookup fails, is
        // compared with this app's own package name.
        return getCallingPackageName().equals(getPackageName());
    }

    private String getCallingPackageName() {
        String packageName = "";
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // At most one task is requested, the most recent one; its base activity's package is
            // the app the window came from.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo currentTask = tasks.get(0);
            packageName = currentTask.baseActivity.getPackageName();
            Logger.log("Window originated from package: " + packageName);
        } catch (SecurityException e) {
            // Without permission to read tasks, the user sees a toast and the name keeps its
            // default, so no clicks follow.
            ViewHelper.showToast(this, R.string.toast_error_no_permission_get_tasks, Toast.LENGTH_SHORT);
        } catch (IndexOutOfBoundsException e) {
            // No task is visible to this app, so the name stays empty.
        }
        return packageName;
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onServiceConnected() {
        Log.i(TAG, "ACC::onServiceConnected: ");
    }

    public class ResourcesCompat {

        private static final String RESOURCE_TYPE = "string";

        private Resources mResources;
        private String mResourcesPackageName;

        /**
         * Must run before getString, which reads mResources and mResourcesPackageName.
         */
        public void init(Context context, String settingsPackage, String settingsClass) {

            try {
                mResourcesPackageName = settingsPackage;
                // The class name is the package name with settingsClass appended, so package "p"
                // and settingsClass ".A" name the activity "p.A".
                ComponentName componentName = new ComponentName(settingsPackage, settingsPackage + settingsClass);
                mResources = context.getPackageManager().getResourcesForActivity(componentName);
            } catch (PackageManager.NameNotFoundException e) {
                // Settings package not found; mResources stays null.
            }
        }

        public String getString(String resourceName) {

            int identifier = getIdentifier(resourceName);

            String string = null;

            // getIdentifier returns 0 when no string resource has that name, so an unknown name
            // yields null.
            if (identifier > 0) {
                string = mResources.getString(identifier);
            }

            return string;
        }

        private int getIdentifier(String resourceName) {
            return mResources.getIdentifier(resourceName, RESOURCE_TYPE, mResourcesPackageName);
        }
    }
}
