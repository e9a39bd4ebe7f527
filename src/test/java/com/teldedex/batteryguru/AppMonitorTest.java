/*
 * Checks AppMonitor's timers under a paused main looper. With a delayed start its work begins two
 * minutes in. The instructions notice (id 2) repeats every ten minutes until InstructionsActivity
 * has been opened, and the update notice (id 4) is posted once. Subdued apps running in the
 * background are killed every ten minutes, and more than ten rogue apps post the warning (id 1).
 * Time is moved on with idleMainLooper, and notifications are read back from the shadow
 * NotificationManager.
 */
package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.teldedex.batteryguru.activity.InstructionsActivity;
import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.activity.UpdateActivity;
import com.teldedex.batteryguru.service.AppMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorTest {

    private NotificationManager notifications;

    @Before
    public void setUp() {
        Apps.reset();
        notifications = (NotificationManager) Apps.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ServiceController<AppMonitor> startMonitor(boolean delayed) {
        // DELAYED_START chooses between the two-minute boot delay and an immediate start;
        // startCommand runs onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(AppMonitor.class, new Intent(Apps.app(), AppMonitor.class).putExtra("DELAYED_START", delayed))
                .create().startCommand(0, 1);
    }

    private static void idleMinutes(long minutes) {
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
    }

    private Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static String opens(Notification notification) {
        // The content intent is a PendingIntent, and its saved Intent names the screen a tap
        // opens.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void atBootTheTimersStartTwoMinutesLaterAndPostTheInstructionsAndUpdateNotices() {
        startMonitor(true);
        idleMinutes(1);
        assertNull(notification(2));
        idleMinutes(1);
        assertEquals(InstructionsActivity.class.getName(), opens(notification(2)));
        assertEquals(UpdateActivity.class.getName(), opens(notification(4)));
    }

    @Test
    public void theInstructionsNoticeStopsOnceTheInstructionsAreViewedAndTheUpdateNoticeShowsOnce() {
        startMonitor(false);
        // Idling with no time given runs only what is already due, so the first round of notices
        // appears with no delay.
        ShadowLooper.idleMainLooper();
        assertNotNull(notification(2));
        assertNotNull(notification(4));
        // Cancelling both means the next assertions see only what the ten-minute round posts: the
        // instructions notice again, but not the update notice.
        notifications.cancelAll();
        idleMinutes(10);
        assertNotNull(notification(2));
        assertNull(notification(4));

        // setup() runs onCreate, which stores the viewed flag. The next ten minutes then show the
        // running monitor no longer posts the notice, and a second start shows it stays off after
        // a restart.
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        assertEquals(Apps.app().getString(R.string.instructions_text), ((TextView) instructions.findViewById(R.id.notice_text)).getText().toString());
        notifications.cancelAll();
        idleMinutes(10);
        startMonitor(false);
        idleMinutes(10);
        assertNull(notification(2));
        assertNull(notification(4));
    }

    @Test
    public void theUpdateScreenShowsWhatTheUpdateBrings() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals(Apps.app().getString(R.string.update_text), ((TextView) update.findViewById(R.id.notice_text)).getText().toString());
    }

    @Test
    public void subduedAppsRunningInTheBackgroundAreKilledEveryTenMinutesAlsoAfterARestart() {
        Apps.install("com.subdued");
        // com.not.running is stored but has no process, so it yields no kill; com.other runs but
        // is not stored.
        Apps.store("Subdued_Processes", "com.subdued", "com.not.running");
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new ActivityManager.RunningAppProcessInfo("com.other", 1, new String[]{"com.other"}));
        processes.add(new ActivityManager.RunningAppProcessInfo("com.subdued", 2, new String[]{"com.subdued", "com.subdued.plugin"}));
        shadowOf((ActivityManager) Apps.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);

        ServiceController<AppMonitor> monitor = startMonitor(false);
        ShadowLooper.idleMainLooper();
        // The com.subdued process lists two packages, so both are killed; the first round runs at
        // start.
        assertEquals(Arrays.asList("com.subdued", "com.subdued.plugin"), killed());

        // Clearing the log limits killed() to the kills of the following round.
        ShadowLog.clear();
        idleMinutes(9);
        assertEquals(Arrays.asList(), killed());
        idleMinutes(1);
        assertEquals(Arrays.asList("com.subdued", "com.subdued.plugin"), killed());

        // A second start command on the same service keeps the ten-minute cycle: ten minutes on,
        // the same packages are killed again.
        monitor.startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
        idleMinutes(10);
        assertEquals(Arrays.asList("com.subdued", "com.subdued.plugin"), killed());
    }

    /**
     * Collects package names from the kill lines in the Robolectric log, in log order.
     */
    private static List<String> killed() {
        List<String> packages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Killing processes belonging to package: ")) {
                packages.add(item.msg.substring("Killing processes belonging to package: ".length()));
            }
        }
        return packages;
    }

    @Test
    public void moreThanTenRogueAppsPostTheWarningThatOpensTheRunningAppsScreen() {
        String[] apps = Apps.numbered(11);
        Apps.install(apps);
        // Ten background apps do not reach the warning, because the monitor needs more than ten.
        Apps.runInBackground(Arrays.copyOf(apps, 10));
        startMonitor(false);
        ShadowLooper.idleMainLooper();
        assertNull(notification(1));

        // Replacing the process list with all eleven makes the next ten-minute round post the
        // warning, whose title starts with the count.
        Apps.runInBackground(apps);
        idleMinutes(10);
        Notification warning = notification(1);
        assertEquals(RunningAppsActivity.class.getName(), opens(warning));
        assertTrue(shadowOf(warning).getContentTitle().toString().startsWith("11 "));
    }
}
