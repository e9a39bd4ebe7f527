/*
 * Helpers shared by the Robolectric tests. They fake installed and running apps through the shadow
 * PackageManager and ActivityManager, write and read the app's stored package lists, and send
 * broadcasts and open screens. They also build Play Store purchase results. The test classes call
 * reset in setUp, before anything else touches the app.
 */
package com.teldedex.batteryguru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.manager.ProcessManager;
import com.teldedex.batteryguru.utility.BillingHelper;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: installed and running apps as a device reports them, the app's stored
 * lists, and the app's process-wide state, cleared before each test.
 */
final class Apps {

    /**
     * The premium item's product id, sent in the purchase result that upgradeThroughPurchase
     * builds.
     */
    static final String BILLING_SKU = "com.teldedex.batteryguru.billing.premium";

    private Apps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what the app keeps in static fields between starts, and runs AsyncTasks at once.
     */
    static void reset() {
        // Nulls these fields so no ProcessManager instance or billing connection from an earlier
        // test remains, and premium starts unpurchased.
        ReflectionHelpers.setStaticField(ProcessManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BillingHelper.class, "mService", null);
        ReflectionHelpers.setStaticField(BillingHelper.class, "mServiceConn", null);
        ReflectionHelpers.setStaticField(BillingHelper.class, "PREMIUM_PURCHASED", false);
        // Work handed to an AsyncTask then runs on the calling thread, so idling the main looper
        // afterwards is enough to see its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static RunningAppsActivity startRunningApps() {
        // setup() takes the screen through create, start and resume; the idle then runs what those
        // steps posted.
        RunningAppsActivity activity = Robolectric.buildActivity(RunningAppsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    static WifiManager wifiOff() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        return wifi;
    }

    static void autoWifi(boolean on) {
        // commit writes at once, so a receiver reading the flag right after sees the new value.
        PreferenceHelper.getSharedPreferences(app()).edit().putBoolean("AUTO_WIFI_ON", on).commit();
    }

    /**
     * com.app0, com.app1 and so on.
     */
    static String[] numbered(int count) {
        // Indices start at 0, so numbered(11) ends at com.app10.
        String[] packageNames = new String[count];
        for (int i = 0; i < count; i++) {
            packageNames[i] = "com.app" + i;
        }
        return packageNames;
    }

    static void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            // The process name matches the package name, just as runInBackground names each
            // process after the string it is given.
            info.applicationInfo.processName = packageName;
            info.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
            shadowOf(app().getPackageManager()).installPackage(info);
            shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        }
    }

    /**
     * Below API 22 Helper.getRogueApps reads the running apps from ActivityManager; from 22 on it
     * reads /proc, where no Android app runs here.
     */
    static void runInBackground(String... processNames) {
        // The SDK level stays at 21 for the rest of the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String processName : processNames) {
            // Pids start at 100 and rise by one per entry. Each call replaces the whole process
            // list, so a later call drops any app it leaves out.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(processName, processes.size() + 100, new String[]{processName});
            // IMPORTANCE_CACHED marks each process as running in the background rather than in
            // front of the user.
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            processes.add(process);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /**
     * Idles the main looper until the condition holds: some screens count on their own threads.
     */
    static void idleUntil(BooleanSupplier condition) {
        // Gives up after 200 rounds, about two seconds with the 10 ms sleeps, without failing; the
        // caller's own assertion then reports a condition that never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first view of the type in the tree, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first: the view itself is checked before its children, and the children
        // in index order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void store(String fileName, String... packageNames) {
        // stored reads this file back as a set, so duplicate names do not survive the round trip.
        Helper.saveStringList("test", app(), fileName, new ArrayList<>(Arrays.asList(packageNames)));
    }

    static Set<String> stored(String fileName) {
        return Helper.getStringList("test", app(), fileName);
    }

    /**
     * A purchase of the premium item as the Play Store hands it back to the buy request.
     */
    static Intent purchase(String productId, String payload) {
        // RESPONSE_CODE 0 is Play Billing's success code; the purchase data is the JSON string the
        // buy flow returns, carrying the product id and the developer payload.
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\",\"developerPayload\":\"" + payload + "\"}");
    }

    static void upgradeThroughPurchase(Activity activity) {
        // Sends the premium purchase as a successful buy result, with the activity's package name
        // as the payload.
        BillingHelper.onActivityResult(BillingHelper.REQUEST_BUY, Activity.RESULT_OK, purchase(BILLING_SKU, activity.getPackageName()), activity);
    }
}
