/*
 * Helpers for starting activities, for saving and loading string lists as serialized objects in
 * private app files, and for finding "rogue" apps. getRogueApps gets running process names from
 * one of two sources depending on API level. It reduces them to an ordered set of background
 * names, subtracts the saved kill and ignore lists, and keeps only names that resolve to an
 * installed package.
 */
package com.teldedex.batteryguru.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.jaredrummler.android.processes.ProcessManager;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Helper {

    /**
     * Holds two immutable values. As a non-static inner class, it can only be created through an
     * existing Helper instance.
     */
    public class Tuple<X, Y> {
        public final X x;
        public final Y y;

        public Tuple(X x, Y y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Any failure is logged under the calling activity's short class name instead of being thrown.
     */
    public static void startNewIntent(Activity activity, Class<?> intentClass)
    {
        try {
            Intent intent = new Intent(activity, intentClass);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(activity.getComponentName().getShortClassName(), "Exception: " + e.getMessage());
        }
    }

    /**
     * Works like startNewIntent but adds intParameter as an int extra under
     * INITIAL_TAB_RUNNING_APPS.
     */
    public static void startNewIntentWithIntParameter(Activity activity, Class<?> intentClass, int intParameter)
    {
        try {
            Intent intent = new Intent(activity, intentClass);
            intent.putExtra(Enumeration.IntentParameters.INITIAL_TAB_RUNNING_APPS, intParameter);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(activity.getComponentName().getShortClassName(), "Exception: " + e.getMessage());
        }
    }

    /**
     * Overwrites the file with the Java-serialized list. getStringList casts what it reads to
     * ArrayList, so only ArrayList instances load back. Errors are logged and the save is dropped.
     */
    public static void saveStringList(String TAG, Context context, String fileName, List<String> list)
    {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(list);
            oos.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getStringList(String TAG, Context context, String fileName)
    {
        // The LinkedHashSet drops duplicates while keeping the saved order.
        Set<String> list = new LinkedHashSet<>();

        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            list.addAll((ArrayList<String>)ois.readObject());
            ois.close();
        } catch (FileNotFoundException e) {
            // A file that was never saved is a normal first-run case and yields the empty set.
            Log.w(TAG, String.format("The file named '%s' does not exist yet.", fileName));
        } catch (Exception e) {
            // Any other failure, including a stored object that is not an ArrayList, also yields
            // an empty set.
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return list;
    }

    /**
     * Keeps the names of processes not flagged foreground, in list order, with duplicates
     * collapsed.
     */
    public static LinkedHashSet<String> convertAndroidAppProcessToSetOfNames(
            List<AndroidAppProcess> apps)
    {
        LinkedHashSet<String> processNames = new LinkedHashSet<>();

        for (AndroidAppProcess process : apps) {
            if (!process.foreground) {
                processNames.add(process.name);
            }
        }

        return processNames;
    }

    /**
     * Keeps processes with importance of at least 300; larger values are less important, so 400 is
     * kept and 100 is dropped.
     */
    public static LinkedHashSet<String> convertRunningAppProcessToSetOfNames(
            List<ActivityManager.RunningAppProcessInfo> apps)
    {
        LinkedHashSet<String> processNames = new LinkedHashSet<>();

        for (ActivityManager.RunningAppProcessInfo process : apps) {
            if (process.importance >= Enumeration.RunningAppsActivity.MIN_IMPORTANCE_LEVEL) {
                processNames.add(process.processName);
            }
        }

        return processNames;
    }

    /**
     * Collects each installed application's processName; flag 0 loads no extra metadata.
     */
    public static LinkedHashSet<String> getInstalledPackages(Context context)
    {
        LinkedHashSet<String> installedPackageNames = new LinkedHashSet<>();
        List<ApplicationInfo> installedPackages =
                context.getPackageManager().
                        getInstalledApplications(0);

        for (ApplicationInfo applicationInfo : installedPackages) {
            installedPackageNames.add(applicationInfo.processName);
        }

        return installedPackageNames;
    }

    private static boolean buildVersionIsLollipop()
    {
        // True from API level 22 up.
        return Build.VERSION.SDK_INT >= 22;
    }

    public static ArrayList<String> getRogueApps(String TAG, Context context)
    {
        // From API 22 up, processes come from the ProcessManager library and are filtered on the
        // foreground flag; below that, they come from the app's own ProcessManager and are
        // filtered on importance.
        return buildVersionIsLollipop() ?
                getRogueApps(TAG, context,
                        Helper.convertAndroidAppProcessToSetOfNames(
                                ProcessManager.getRunningAppProcesses())) :
                getRogueApps(TAG, context,
                        Helper.convertRunningAppProcessToSetOfNames(
                                com.teldedex.batteryguru.manager.ProcessManager.getInstance().getRunningAppProcesses()));
    }

    /**
     * Removes the saved list entries from processes in place, then keeps each name whose package
     * info, label and icon all load. Example: processes {a, b, c} with b on the kill list leaves
     * {a, c}; if c is not an installed package name, the result is [a].
     */
    private static ArrayList<String> getRogueApps(String TAG, Context context, LinkedHashSet<String> processes)
    {
        ArrayList<String> list = new ArrayList<>();

        processes.removeAll(getStringList(TAG, context, Enumeration.AppMonitorService.KILL_LIST_FILE_NAME));
        processes.removeAll(getStringList(TAG, context, Enumeration.AppMonitorService.IGNORE_LIST_FILE_NAME));
        processes.removeAll(getStringList(TAG, context, Enumeration.AppMonitorService.PERMANENT_IGNORE_LIST_FILE_NAME));

        for (String processName : processes) {
            PackageManager packageManager = context.getPackageManager();

            try {
                ApplicationInfo info = packageManager.getApplicationInfo(processName, 0);
                // The label and icon are discarded; these calls only confirm that the lookups
                // succeed.
                packageManager.getApplicationLabel(info);
                packageManager.getApplicationIcon(processName);
                list.add(processName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.v(TAG, processName + " ignored. It might be important!");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get process information for " + processName);
            }
        }

        return list;
    }

    public static String getTag(Class c)
    {
        return c.getSimpleName();
    }
}
