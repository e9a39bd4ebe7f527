/*
 * Covers the running-apps screen, a ViewPager with four list tabs: rogue, subdued, ignored and
 * stopped. The last three are backed by stored package sets (Subdued_Processes, Ignored_Processes,
 * Stopped_Processes), which Apps.store seeds and Apps.stored reads back. Tests tick rows, press a
 * tab's action button or swipe rows, then check both the stored sets and the list contents.
 * Position 0 of every list is a padding header, so app rows start at 1 and getCount is the app
 * count plus one. Premium-only actions are tried with and without Apps.upgradeThroughPurchase, and
 * the stop swipe also needs the accessibility service to be listed as enabled.
 */
package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teldedex.batteryguru.activity.Preferences;
import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.activity.WifiLocationsActivity;
import com.teldedex.batteryguru.utility.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RunningAppsScreenTest {

    @Before
    public void setUp() {
        Apps.reset();
    }

    private static void showTab(RunningAppsActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        // Switches page without animation and idles once. A list that loads later still needs
        // Apps.idleUntil.
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(RunningAppsActivity activity, int tab) {
        // getFragmentAt also reaches pages that are not on screen, so tests can read or swipe a
        // tab without switching to it.
        return activity.getFragmentAt(tab).getView().findViewById(R.id.runningAppsListView);
    }

    /**
     * The row of the list's item at the position, the padding header being position 0.
     */
    private static View row(RunningAppsActivity activity, int tab, int position) {
        ListView list = list(activity, tab);
        // Forces a measure and layout at 480 by 2000 so the rows exist as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Converts the adapter position to a child index by subtracting the first visible
        // position. With the list unscrolled, position 1 is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tick(RunningAppsActivity activity, int tab, int position) {
        // Toggles the row's tick for the next action-button press.
        row(activity, tab, position).findViewById(R.id.checkBox).performClick();
    }

    private static void swipe(View row, float deltaX) {
        long now = SystemClock.uptimeMillis();
        // A horizontal drag in three events at the same height: down at x 400, a midpoint, then up
        // at 400 plus deltaX, followed by idling so the swipe's result runs. Tests use ±350 for a
        // swipe that acts and 250 for one that falls short.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 400 + deltaX / 2, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 400 + deltaX, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String text(RunningAppsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void enableStopService() {
        // Turns accessibility on and lists the app's StopAppService among the colon-separated
        // enabled services next to another entry. The stop swipe checks for this.
        Settings.Secure.putInt(Apps.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(Apps.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Service:com.teldedex.batteryguru/com.teldedex.batteryguru.service.StopAppService");
    }

    @Test
    public void launcherOpensTheRunningAppsScreenWithFourTabs() {
        RunningAppsActivity activity = Apps.startRunningApps();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Rogue apps", pager.getAdapter().getPageTitle(0));
        assertEquals("Stopped apps", pager.getAdapter().getPageTitle(3));
        assertEquals("Battery Guru", activity.getTitle());
        // With no background apps the count text reads 0.
        assertEquals("0", text(activity, R.id.noRunningAppsTextView));
    }

    @Test
    public void rogueTabListsUnhandledBackgroundAppsTickedAndSubduesThem() {
        Apps.install("com.a", "com.b", "com.subdued", "com.ignored", "com.home");
        // com.subdued and com.ignored are already handled, com.home becomes the home launcher
        // below, and com.not.installed runs but is not installed. All four are left out, so only
        // com.a and com.b are listed.
        Apps.store("Subdued_Processes", "com.subdued");
        Apps.store("Ignored_Processes", "com.ignored");
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.home";
        launcher.activityInfo.name = "com.home.Launcher";
        shadowOf(Apps.app().getPackageManager()).addResolveInfoForIntent(home, launcher);
        Apps.runInBackground("com.a", "com.b", "com.subdued", "com.ignored", "com.home", "com.not.installed");
        RunningAppsActivity activity = Apps.startRunningApps();

        ListView list = list(activity, 0);
        assertEquals(3, list.getCount()); // the padding header and two apps
        assertEquals("com.a", list.getItemAtPosition(1));
        assertEquals("com.b", list.getItemAtPosition(2));
        // Rogue rows start ticked. Ticking com.b's box clears it, so the kill button subdues only
        // com.a, leaving com.b alone in the list and a count of 1.
        assertTrue(((CheckBox) row(activity, 0, 2).findViewById(R.id.checkBox)).isChecked());
        // The display name comes from the package label Apps.install gives each package.
        assertEquals("Label of com.a", ((TextView) row(activity, 0, 1).findViewById(R.id.appDisplayName)).getText());
        assertEquals("2", text(activity, R.id.noRunningAppsTextView));

        tick(activity, 0, 2);
        activity.findViewById(R.id.killProcessesButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(new HashSet<>(Arrays.asList("com.subdued", "com.a")), Apps.stored("Subdued_Processes"));
        assertEquals("com.b", list(activity, 0).getItemAtPosition(1));
        assertEquals(2, list(activity, 0).getCount());
        assertEquals("1", text(activity, R.id.noRunningAppsTextView));
        assertEquals(3, list(activity, 1).getCount()); // the subdued tab reloaded: com.subdued, com.a
    }

    @Test
    public void subduedTabRestoresTheTickedApps() {
        Apps.install("com.a", "com.b");
        // com.gone is stored but not installed, so only two rows show. Restoring com.a leaves
        // com.gone in the set untouched.
        Apps.store("Subdued_Processes", "com.a", "com.b", "com.gone");
        RunningAppsActivity activity = Apps.startRunningApps();
        showTab(activity, 1);
        // The subdued list fills after the tab switch, so the test waits for the label to change
        // before reading the count.
        Apps.idleUntil(() -> text(activity, R.id.runningAppsLabelTexView).equals("Subdued apps"));
        assertEquals("2", text(activity, R.id.noRunningAppsTextView));
        assertEquals(3, list(activity, 1).getCount());
        // Unlike rogue rows, subdued rows start unticked.
        assertFalse(((CheckBox) row(activity, 1, 1).findViewById(R.id.checkBox)).isChecked());

        tick(activity, 1, 1);
        activity.findViewById(R.id.restoreProcessesButton).performClick();
        Apps.idleUntil(() -> text(activity, R.id.noRunningAppsTextView).equals("1"));

        assertEquals(new HashSet<>(Arrays.asList("com.b", "com.gone")), Apps.stored("Subdued_Processes"));
        assertEquals(2, list(activity, 1).getCount());
    }

    @Test
    public void ignoredTabAcknowledgesTheTickedApps() {
        Apps.install("com.a", "com.b");
        Apps.store("Ignored_Processes", "com.a", "com.b");
        RunningAppsActivity activity = Apps.startRunningApps();
        showTab(activity, 2);

        // Ticking row 2, com.b, and acknowledging removes only com.b from the ignored set, leaving
        // one row.
        tick(activity, 2, 2);
        activity.findViewById(R.id.acknowledgeProcessesButton).performClick();
        Apps.idleUntil(() -> text(activity, R.id.noRunningAppsTextView).equals("1"));

        assertEquals(Collections.singleton("com.a"), Apps.stored("Ignored_Processes"));
        assertEquals(2, list(activity, 2).getCount());
    }

    @Test
    public void stoppedTabReleasesTheTickedAppsForPremiumUsers() {
        Apps.install("com.a", "com.b");
        Apps.store("Stopped_Processes", "com.a", "com.b");
        RunningAppsActivity activity = Apps.startRunningApps();
        // Upgrading first hides the upgrade notice and lets the release button act on both ticked
        // rows, which empties the stored set.
        Apps.upgradeThroughPurchase(activity);
        showTab(activity, 3);
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeTextView).getVisibility());

        tick(activity, 3, 1);
        tick(activity, 3, 2);
        activity.findViewById(R.id.releaseStoppedProcessesButton).performClick();
        Apps.idleUntil(() -> text(activity, R.id.noRunningAppsTextView).equals("0"));

        assertEquals(Collections.emptySet(), Apps.stored("Stopped_Processes"));
    }

    @Test
    public void stoppedTabShowsUnpaidUsersTheUpgradeNotice() {
        Apps.install("com.a");
        Apps.store("Stopped_Processes", "com.a");
        RunningAppsActivity activity = Apps.startRunningApps();
        showTab(activity, 3);
        View notice = activity.findViewById(R.id.upgradeTextView);
        assertEquals(View.VISIBLE, notice.getVisibility());

        tick(activity, 3, 1);
        // For an unpaid user the release press leaves the stored set as it was, and tapping the
        // notice opens a dialog.
        activity.findViewById(R.id.releaseStoppedProcessesButton).performClick();
        assertEquals(Collections.singleton("com.a"), Apps.stored("Stopped_Processes"));

        notice.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void swipingRightIgnoresAnAppAndOnTheIgnoredTabSubduesIt() {
        Apps.install("com.a", "com.b");
        Apps.store("Subdued_Processes", "com.b");
        Apps.runInBackground("com.a");
        RunningAppsActivity activity = Apps.startRunningApps();
        // With tab 1 shown, tabs 0 and 2 sit on either side of it, so the test can swipe on one
        // and read the other without switching.
        showTab(activity, 1);

        // A full rightward swipe on the rogue tab moves com.a into the ignored set and onto the
        // ignored list.
        swipe(row(activity, 0, 1), 350);
        assertEquals(Collections.singleton("com.a"), Apps.stored("Ignored_Processes"));
        assertEquals(1, list(activity, 0).getCount());
        assertEquals("com.a", list(activity, 2).getItemAtPosition(1));

        showTab(activity, 2);
        // On the ignored tab the same swipe moves com.a on to the subdued set beside com.b, giving
        // the subdued list a header plus two rows.
        swipe(row(activity, 2, 1), 350);
        assertEquals(Collections.emptySet(), Apps.stored("Ignored_Processes"));
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.b")), Apps.stored("Subdued_Processes"));
        assertEquals(3, list(activity, 1).getCount());
    }

    @Test
    public void aShortSwipeDoesNothingAndTheTapSettingShowsTheIgnoreButton() {
        Apps.install("com.a");
        Apps.runInBackground("com.a");
        // With this setting on, rows show an ignore button and hide the subdue button, as checked
        // below.
        PreferenceHelper.setSwipeOn(Apps.app(), true);
        RunningAppsActivity activity = Apps.startRunningApps();

        // A 250-pixel drag is too short to act, unlike the 350 used elsewhere, so nothing is
        // ignored.
        swipe(row(activity, 0, 1), 250);
        assertEquals(Collections.emptySet(), Apps.stored("Ignored_Processes"));

        View ignore = row(activity, 0, 1).findViewById(R.id.ignoreButton);
        assertEquals(View.VISIBLE, ignore.getVisibility());
        assertEquals(View.GONE, row(activity, 0, 1).findViewById(R.id.subdueButton).getVisibility());
        ignore.performClick();
        assertEquals(Collections.singleton("com.a"), Apps.stored("Ignored_Processes"));
    }

    @Test
    public void swipingLeftStopsAnAppForPremiumUsersThroughItsDetailsSettings() {
        Apps.install("com.a", "com.b");
        Apps.store("Subdued_Processes", "com.a");
        RunningAppsActivity activity = Apps.startRunningApps();
        Apps.upgradeThroughPurchase(activity);
        enableStopService();

        // A leftward swipe on a subdued row, with premium and the stop service enabled, starts the
        // app's details settings for a result with a package: URI. It also moves com.a from the
        // subdued set to the stopped set.
        swipe(row(activity, 1, 1), -350);

        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.a", details.getDataString());
        assertEquals(Collections.singleton("com.a"), Apps.stored("Stopped_Processes"));
        assertEquals(Collections.emptySet(), Apps.stored("Subdued_Processes"));
    }

    @Test
    public void swipingLeftAsksUnpaidUsersToUpgradeAndMovesNothing() {
        Apps.install("com.a");
        Apps.store("Subdued_Processes", "com.a");
        enableStopService();
        RunningAppsActivity activity = Apps.startRunningApps();

        // Without premium the same swipe shows the upgrade dialog, starts nothing and leaves both
        // sets as they were.
        swipe(row(activity, 1, 1), -350);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.singleton("com.a"), Apps.stored("Subdued_Processes"));
        assertEquals(Collections.emptySet(), Apps.stored("Stopped_Processes"));
    }

    @Test
    public void swipingLeftWithoutTheStopServiceOffersToEnableIt() {
        Apps.install("com.a");
        Apps.store("Subdued_Processes", "com.a");
        RunningAppsActivity activity = Apps.startRunningApps();
        Apps.upgradeThroughPurchase(activity);

        swipe(row(activity, 1, 1), -350);

        assertEquals(Collections.singleton("com.a"), Apps.stored("Subdued_Processes"));
        assertEquals(Collections.emptySet(), Apps.stored("Stopped_Processes"));
        // Instead of stopping, a snackbar is shown whose action opens accessibility settings.
        // Apps.find locates its layout inside the coordinator.
        Apps.find(activity.findViewById(R.id.mainCoordinatorLayout), Snackbar.SnackbarLayout.class)
                .findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void onTheStoppedTabSwipingLeftSubduesAndRightIgnoresTheApp() {
        Apps.install("com.a", "com.b");
        Apps.store("Stopped_Processes", "com.a", "com.b");
        RunningAppsActivity activity = Apps.startRunningApps();
        showTab(activity, 3);

        // On the stopped tab a left swipe subdues com.a. The list then shrinks, so row 1 is com.b,
        // which a right swipe then ignores.
        swipe(row(activity, 3, 1), -350);
        assertEquals(Collections.singleton("com.a"), Apps.stored("Subdued_Processes"));
        assertEquals(Collections.singleton("com.b"), Apps.stored("Stopped_Processes"));
        assertEquals(2, list(activity, 3).getCount());

        swipe(row(activity, 3, 1), 350);
        assertEquals(Collections.singleton("com.b"), Apps.stored("Ignored_Processes"));
        assertEquals(Collections.emptySet(), Apps.stored("Stopped_Processes"));
        assertEquals("com.b", list(activity, 2).getItemAtPosition(1));
    }

    @Test
    public void aStoredAppNoLongerInstalledIsDroppedWhenItsRowIsDrawnAndTheNextRowsKeepTheirTicks() {
        Apps.install("com.a", "com.b", "com.c");
        Apps.store("Subdued_Processes", "com.a", "com.b", "com.c");
        RunningAppsActivity activity = Apps.startRunningApps();
        ListView list = list(activity, 1);
        assertEquals(4, list.getCount());
        // Ticks com.c at position 3 before com.b goes away.
        tick(activity, 1, 3);

        // Removing com.b and notifying the adapter, then laying the list out, redraws com.b's row.
        // That is where the missing package is found and dropped from both the stored set and the
        // list, shifting com.c to position 2.
        shadowOf(activity.getPackageManager()).removePackage("com.b");
        ((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        row(activity, 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals(3, list.getCount());
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.c")), Apps.stored("Subdued_Processes"));
        assertEquals("com.c", list.getItemAtPosition(2));
        assertTrue(((CheckBox) row(activity, 1, 2).findViewById(R.id.checkBox)).isChecked());
        // The activity's set of ticked packages must follow com.c to its new position and still
        // hold only it.
        assertEquals(Collections.singleton("com.c"), activity.appsToRemoveFromKillList);
    }

    @Test
    public void theHeaderSlidesAwayWhenAListIsDraggedAndComesBackOnADownwardScroll() {
        // Forty background apps make the rogue list long enough to scroll.
        String[] apps = Apps.numbered(40);
        Apps.install(apps);
        Apps.runInBackground(apps);
        RunningAppsActivity activity = Apps.startRunningApps();
        View header = activity.findViewById(R.id.app_bar);
        ListView list = list(activity, 0);

        long now = SystemClock.uptimeMillis();
        // An upward drag of 350 pixels in ten 35-pixel steps scrolls the list. After half a second
        // the app bar is translated up by the toolbar height plus the top layout height, which
        // hides it fully.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 100, 400 - i * 35, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 100, 50, 0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(-activity.findViewById(R.id.toolbar).getHeight() - activity.findViewById(R.id.topLinearLayout).getHeight(), header.getTranslationY(), 0.5);
        assertNotEquals(0, header.getTranslationY(), 0.5);

        now = SystemClock.uptimeMillis();
        // A downward drag of 200 pixels, five 40-pixel steps, brings the bar back to a translation
        // of 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 100, 100 + i * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, 300, 0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, header.getTranslationY(), 0.5);
    }

    @Test
    public void theMenuOpensTheSettingsAndTheWifiLocations() {
        RunningAppsActivity activity = Apps.startRunningApps();

        // Each menu item starts its own activity, read back in the order the items were clicked.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_wifi_locations));
        assertEquals(WifiLocationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
