/*
 * Runs as a started background service that, on a timer, kills configured background processes and
 * posts notifications. Each start command clears the handler and schedules three timers, either at
 * once or after a delay. The instructions timer reposts itself until it shows the instructions
 * notification. The main timer repeats at a fixed interval: it kills processes named in a
 * kill-list file, counts the remaining rogue apps and warns when there are too many. The update
 * timer runs once per start. All timers share one Handler, created on the thread that constructed
 * the service, so clearing that handler cancels them together.
 */
package com.teldedex.batteryguru.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.activity.InstructionsActivity;
import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.activity.UpdateActivity;
import com.teldedex.batteryguru.manager.ProcessManager;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.PreferenceHelper;

import java.util.List;
import java.util.Set;

public class AppMonitor extends CustomService {

    /**
     * Set from the simple class name at the start of initialSetup, so it is null until the first
     * start command; it hides the TAG field inherited from CustomService.
     */
    public String TAG;

    /**
     * Filled by the main timer just before killBackgroundProcesses reads it, within the same tick.
     */
    private List<ActivityManager.RunningAppProcessInfo> runningAppProcesses;

    /**
     * Reloaded from the kill-list file on every main-timer tick, so edits to the file take effect
     * on the next tick.
     */
    private Set<String> appProcessesToKill;

    /**
     * Holds every timer, so a new start command or onDestroy can drop the running ones.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        Log.i(TAG, "App Monitor created");
    }

    @Override
    public void onDestroy() {
        // Without this, the main and instructions runnables, which repost themselves, would keep
        // firing after the service ends.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "App Monitor Started");
        initialSetup(intent);
        // START_STICKY lets the system restart the service after it is killed; such a restart can
        // deliver a null intent, which delayIfJustBooted treats as no delay.
        return START_STICKY;
    }

    private boolean hasSeenNewInstructions() {
        // Reads a preferences file named by the same key as the flag, not the PreferenceHelper
        // store that holds the update flag.
        return getSharedPreferences(Enumeration.Preferences.VIEWED_INSTRUCTIONS, 0)
                .getBoolean(Enumeration.Preferences.VIEWED_INSTRUCTIONS, false);
    }

    private boolean checkDisplayInstructions() {
        boolean display = !hasSeenNewInstructions();

        if (display) {
            // Nothing here sets the viewed flag, so this keeps reposting under the same ID while
            // the flag stays false. Each post replaces the previous one.
            activateNotification(InstructionsActivity.class, Enumeration.Notifications.NOTIFICATION_ID_NEW_INSTRUCTIONS, getString(R.string.appMonitor_notification_instructions_title), getString(R.string.appMonitor_notification_instructions_description));
        }
        return display;
    }

    private boolean hasSeenNewUpdate() {
        // Defaults to false, so when no value is stored the update notification is due.
        return PreferenceHelper.getSharedPreferences(this).getBoolean(Enumeration.Preferences.NEW_UPDATE, false);
    }

    private boolean checkDisplayUpdateNotification() {
        boolean display = !hasSeenNewUpdate();

        if (display) {
            activateNotification(UpdateActivity.class, Enumeration.Notifications.NOTIFICATION_ID_NEW_UPDATE, getString(R.string.appMonitor_notification_update_title), getString(R.string.appMonitor_notification_update_description));
            // Marks the update as seen right after posting, so later starts do not repost it until
            // something clears the flag; commit writes synchronously on the calling thread.
            PreferenceHelper.getSharedPreferences(this).edit().putBoolean(Enumeration.Preferences.NEW_UPDATE, true).commit();
        }
        return display;
    }

    /**
     * Each start command gets here. The timers already running are dropped, so repeated starts
     * keep one set of all three timers.
     */
    private void initialSetup(Intent intent) {
        TAG = getClass().getSimpleName();

        // Initiate ProcessManager.
        if (ProcessManager.getInstance() == null) {
            // Must happen before the timers are scheduled, because the main timer calls
            // ProcessManager.getInstance() on every tick.
            ProcessManager.initInstance(this);
        }

        handler.removeCallbacksAndMessages(null);
        // If the device has just been booted, start the timers after 2 minutes.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The update check runs here synchronously, but the other two timers post with
                // zero delay, so their first runs happen on later handler turns, after the update
                // check.
                runInstructionsTimer();
                runMainTimer();
                runUpdateTimer();
            }
        };
        long duration = 0;
        // Example: a start intent whose DELAYED_START extra is true waits 120000 ms; a null
        // intent, or one without the extra, keeps the duration at 0 and starts at once.
        if (delayIfJustBooted(intent)) {
            duration = 120000;
        }
        handler.postDelayed(runnable, duration);
    }

    private boolean delayIfJustBooted(Intent intent) {
        boolean delayIfJustBooted = false;
        // A null intent, as on a sticky restart, falls back to no delay.
        if (intent != null) {
            delayIfJustBooted = intent.getBooleanExtra(Enumeration.IntentParameters.DELAYED_START, false);
        }
        return delayIfJustBooted;
    }

    private void runUpdateTimer() {
        // Runs once per start command, unlike the other two timers, which repost themselves.
        checkDisplayUpdateNotification();
    }

    private void runInstructionsTimer() {

        Runnable runnable = new Runnable() {

            // State kept per runnable: once false, the runnable stops reposting, and nothing sets
            // it back to true.
            boolean keepRunningInstructionsTimer = true;

            @Override
            public void run() {
                try {
                    // A true result means the notification was just posted, which ends this timer;
                    // while the flag reads as seen, it keeps polling at the instructions interval.
                    if (checkDisplayInstructions()) {
                        keepRunningInstructionsTimer = false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    // Also reached after an exception, which leaves the flag true and keeps the
                    // timer going.
                    if (keepRunningInstructionsTimer) {
                        handler.postDelayed(this, Enumeration.AppMonitorService.INSTRUCTIONS_TIMER_INTERVAL_IN_MS);
                    }
                }
            }
        };
        handler.postDelayed(runnable, 0);
    }

    private void runMainTimer() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Order matters here: both fields must be set before killBackgroundProcesses reads
                // them, and rogue apps are counted after the kills, so the count reflects what
                // survived.
                try {

                    // This check also runs on every main tick, so a cleared viewed flag reposts
                    // the instructions at this interval too.
                    checkDisplayInstructions();
                    // Get running apps.
                    runningAppProcesses = ProcessManager.getInstance().getRunningAppProcesses();
                    // Get list of apps to kill.
                    appProcessesToKill = getKillList();
                    // Kill the right process.
                    Log.i(TAG, "Killed " + killBackgroundProcesses() + " background processes.");

                    // Determine the number of rogue apps
                    int rogueApps = Helper.getRogueApps(TAG, AppMonitor.this).size();
                    Log.v(TAG, "There are still " + rogueApps + " rogue apps remaining.");

                    // Determine if we should warn the user
                    if (rogueApps > Enumeration.AppMonitorService.MaxAllowedRogueApps) {
                        // Posts only when the count is strictly above the limit; if the limit were
                        // 3, four rogue apps would post a title starting with "4 " and three would
                        // post nothing. The fixed ID makes each warning replace the previous one.
                        activateNotification(RunningAppsActivity.class, Enumeration.Notifications.NOTIFICATION_ID_ROGUE_APPS, rogueApps + " " + getString(R.string.appMonitor_rogue_apps_detected), getString(R.string.appMonitor_rogue_apps_round_up), R.mipmap.ic_rogue_app_alert);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    // The next run is rescheduled in finally, so a failed run does not end the loop.
                    handler.postDelayed(this, Enumeration.AppMonitorService.TIMER_INTERVAL_IN_MS);
                }
            }
        };
        handler.postDelayed(runnable, 0);
    }

    public Set<String> getKillList() {

        // The names are later matched exactly against running process names, not package names.
        return Helper.getStringList(TAG, this, Enumeration.AppMonitorService.KILL_LIST_FILE_NAME);
    }

    private int killBackgroundProcesses() {

        int killCount = 0;

        // Loop through apps to kill.
        for (String processName : appProcessesToKill) {
            // Loop through running apps.
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcesses) {
                // Find out processes to kill.
                if (processName.equals(appProcessInfo.processName)) {
                    // pkgList holds every package running in this process, and each package gets
                    // its own kill call.
                    String[] pkgList = appProcessInfo.pkgList;
                    Log.d(TAG, "Package list size: " + pkgList.length);
                    // A process can hold more than one package.
                    for (String packageName : pkgList) {
                        // Kill every package within the process.
                        ProcessManager.getInstance().killBackgroundProcesses(packageName);
                        // Counts package kill calls, not processes: one listed process that holds
                        // two packages adds 2.
                        killCount++;
                    }
                    // Stops at the first running process with this name before moving to the next
                    // kill-list entry.
                    break;
                }
            }
        }
        // Zero when no listed name matches a running process.
        return killCount;
    }

    private void activateNotification(Class<?> activityClass, int notificationID, String title, String content) {
        // Uses the launcher icon by default; only the rogue-app warning passes its own icon.
        activateNotification(activityClass, notificationID, title, content, R.mipmap.ic_launcher);
    }

    /**
     * Builds a notification that cancels itself when tapped, blinks a green light 300 ms on and
     * 1000 ms off, and opens activityClass on tap.
     */
    private void activateNotification(Class<?> activityClass, int notificationID, String title, String content, int iconResource) {
        // Prepare notification.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(content)
                        .setSmallIcon(iconResource)
                        .setColor(getResources().getColor(R.color.backgroundLight))
                        .setLights(Color.GREEN, 300, 1000);

        // What happens when the user taps on the notification.
        Intent resultIntent = new Intent(this, activityClass);
        // All notifications share request code 0, but their intents differ by target activity, so
        // each gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one rather
        // than making another.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // Initiate notification.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(notificationID, builder.build());
    }
}
