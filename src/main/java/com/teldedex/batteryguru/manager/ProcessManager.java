/*
 * Holds one process-wide ActivityManager handle and uses it to list and count running app
 * processes and services, and to kill a package's background processes. The single instance is
 * created by the first initInstance call, from either an Activity or a Service, and getInstance
 * returns null until then; later initInstance calls change nothing. The query methods catch any
 * failure and report it as null for lists or -1 for counts, while killBackgroundProcesses lets
 * exceptions reach the caller.
 */
package com.teldedex.batteryguru.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ProcessManager {
    /**
     * Stays empty until the first initInstance sets it to the class name, so any logging before
     * that uses an empty tag.
     */
    public static String TAG = "";
    private static ProcessManager instance;
    private ActivityManager activityManager;

    /**
     * Create the instance if it does not exist yet
     */
    public static void initInstance(Activity activity) {
        // Only the first call builds the instance, so whichever Activity or Service comes first
        // supplies the context.
        if (instance == null) {
            instance = new ProcessManager(activity);
            TAG = getInstance().getClass().getSimpleName();
            Log.d(TAG, "Initializing process manager instance.");
        }
    }

    public static void initInstance(Service service) {
        if (instance == null) {
            instance = new ProcessManager(service);
            TAG = getInstance().getClass().getSimpleName();
            Log.d(TAG, "Initializing process manager instance.");
        }
    }

    public static ProcessManager getInstance() {
        return instance;
    }

    private ProcessManager(Activity activity) {
        activityManager = (ActivityManager)
                activity.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private ProcessManager(Service service) {
        activityManager = (ActivityManager)
                service.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Get a List of all the currently running app processes
     */
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo;

        try {
            runningAppProcessInfo = activityManager.getRunningAppProcesses();
        } catch (Exception e) {
            runningAppProcessInfo = null;
        }

        return runningAppProcessInfo;
    }

    /**
     * Get the number of the currently running app processes
     */
    public int getNoRunningAppProcesses() {
        // -1 marks failure, including a null list from the system, since calling size() on it
        // throws and is caught.
        int noRunningProcesses = -1;

        try {
            noRunningProcesses = activityManager.getRunningAppProcesses().size();
        } catch (Exception ignored) {
            // No action needed
        }

        return noRunningProcesses;
    }

    /**
     * Get the number of the currently background app processes
     */
    public int getNoBackgroundAppProcesses() {
        int noBackgroundProcesses = -1;

        try {
            // Reset to 0 so that a successful empty list returns 0, not -1.
            noBackgroundProcesses = 0;

            List<ActivityManager.RunningAppProcessInfo> appProcessList =
                activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                // Higher importance values mean less important processes: with
                // IMPORTANCE_FOREGROUND at 100, IMPORTANCE_VISIBLE at 200 and IMPORTANCE_SERVICE
                // at 300, foreground and visible processes are skipped, while service-level and
                // cached ones are counted.
                if (appProcess.importance >=
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    noBackgroundProcesses++;
                }
            }
        } catch (Exception e) {
            noBackgroundProcesses = -1;
        }

        return noBackgroundProcesses;
    }

    /**
     * Get a List of all the currently running services processes
     */
    public List<ActivityManager.RunningServiceInfo> getRunningServices() {
        List<ActivityManager.RunningServiceInfo> runningServicesInfo;

        try {
            // At most 1000 entries are requested; on newer Android releases this call returns only
            // the caller's own services.
            runningServicesInfo = activityManager.getRunningServices(1000);
        } catch (Exception e) {
            runningServicesInfo = null;
        }

        return runningServicesInfo;
    }

    /**
     * Get the number of the currently running services processes
     */
    public int getNoRunningServices() {
        int noRunningServices = -1;

        try {
            noRunningServices = activityManager.getRunningServices(1000).size();
        } catch (Exception ignored) {
            // No action needed
        }

        return noRunningServices;
    }

    /**
     * Kill the background processes of the given package
     */
    public void killBackgroundProcesses(String packageName) {
        Log.i(TAG, "Killing processes belonging to package: " + packageName);
        // Needs the KILL_BACKGROUND_PROCESSES permission; unlike the query methods, any exception
        // here reaches the caller.
        activityManager.killBackgroundProcesses(packageName);
    }
}
