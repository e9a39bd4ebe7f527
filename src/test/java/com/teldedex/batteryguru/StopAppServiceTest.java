/*
 * Robolectric tests of StopAppService, which reads the settings app's screens through
 * accessibility events. When the app's own package owns the top task, the service presses an
 * enabled force-stop button, then the dialog's OK, and opens RunningAppsActivity once force stop
 * shows as disabled. Hand-built node trees stand in for those screens: windowShows wraps the given
 * buttons in a fresh window and delivers them as a window-state-changed event. ShadowScreenNode
 * makes view-id lookups work on those trees.
 */
package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.service.StopAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StopAppServiceTest.ShadowScreenNode.class)
public class StopAppServiceTest {

    /**
     * No accessibility connection serves window content here: a node finds its children by their
     * view ids, as the settings app's screens would report them.
     */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowScreenNode extends ShadowAccessibilityNodeInfo {
        /**
         * Searches only direct children, not deeper descendants, by exact full id such as
         * "android:id/button1"; with no match it returns an empty list.
         */
        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                if (viewId.equals(getChild(i).getViewIdResourceName())) {
                    found.add(getChild(i));
                }
            }
            return found;
        }
    }

    private StopAppService service;

    @Before
    public void setUp() {
        Apps.reset();
        // The service is only created, not bound or connected, so events reach it solely through
        // the direct onAccessibilityEvent calls in windowShows.
        service = Robolectric.buildService(StopAppService.class).create().get();
    }

    /**
     * Replaces the running task list with a single task based in the given package, so either the
     * app itself or another package appears to have opened the settings.
     */
    private static void topTaskOf(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) Apps.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static AccessibilityNodeInfo button(String viewId, boolean enabled) {
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setViewIdResourceName(viewId);
        // The enabled flag separates a force-stop button still to be pressed from one that is
        // already disabled.
        button.setEnabled(enabled);
        return button;
    }

    /**
     * Every call builds a new window, so recorded actions appear only on the nodes passed in, and
     * repeated calls can reuse the same button.
     */
    private void windowShows(AccessibilityNodeInfo... buttons) {
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        for (AccessibilityNodeInfo button : buttons) {
            shadowOf(window).addChild(button);
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(event).setSourceNode(window);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void itPressesForceStopThenOkThenReturnsToTheRunningAppsScreen() {
        topTaskOf(Apps.app().getPackageName());
        AccessibilityNodeInfo forceStop = button("com.android.settings:id/right_button", true);
        // Trace: the enabled right_button gets exactly one click, then OK gets one click with no
        // activity started yet, and only the disabled right_button leads to RunningAppsActivity.
        windowShows(forceStop);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(forceStop).getPerformedActions());

        AccessibilityNodeInfo ok = button("android:id/button1", true);
        windowShows(ok);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).getPerformedActions());
        assertNull(shadowOf(service).getNextStartedActivity());

        windowShows(button("com.android.settings:id/right_button", false));
        assertEquals(RunningAppsActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void itLeavesTheSettingsAloneWhenNoTaskShowsOrAnotherAppOpenedThemOrNothingWasStopped() {
        AccessibilityNodeInfo forceStop = button("com.android.settings:id/force_stop_button", true);
        // No task has been set by topTaskOf in this test yet, so an enabled force-stop button is
        // left unpressed.
        windowShows(forceStop);
        assertEquals(Collections.emptyList(), shadowOf(forceStop).getPerformedActions());

        topTaskOf("com.other");
        windowShows(forceStop);
        assertEquals(Collections.emptyList(), shadowOf(forceStop).getPerformedActions());

        topTaskOf(Apps.app().getPackageName());
        AccessibilityNodeInfo ok = button("android:id/button1", true);
        // OK is shown beside a disabled force-stop button before anything was stopped in this
        // test, so OK is not pressed and no activity starts.
        windowShows(ok, button("com.android.settings:id/right_button", false));
        assertEquals(Collections.emptyList(), shadowOf(ok).getPerformedActions());
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
