package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.teldedex.batteryguru.activity.RunningAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RunningAppsScreenTest {

    @Test
    public void launcherOpensTheRunningAppsScreenWithFourTabs() {
        RunningAppsActivity activity = Robolectric.buildActivity(RunningAppsActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("0", ((TextView) activity.findViewById(R.id.noRunningAppsTextView)).getText().toString());
    }
}
