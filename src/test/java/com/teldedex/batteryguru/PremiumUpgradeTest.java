/*
 * Exercises BillingHelper's premium check and purchase handling under Robolectric. The user counts
 * as upgraded either from what a bound IInAppBillingService reports as owned, or from a purchase
 * result passed to onActivityResult. One test keeps the default binding, under which nothing is
 * owned. Another binds a stub that reports the premium SKU. A third feeds purchase results that
 * differ in item, payload package and result code.
 */
package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.teldedex.batteryguru.activity.RunningAppsActivity;
import com.teldedex.batteryguru.utility.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumUpgradeTest {

    /**
     * The bind intent the billing stub is registered against. A request with a different action or
     * package would not reach the stub below.
     */
    private static final Intent BILLING = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    @Before
    public void setUp() {
        Apps.reset();
    }

    @Test
    public void withThePlayStoreStandInTheUserStaysUnpaidAndABuyRequestStartsNothing() {
        RunningAppsActivity activity = Apps.startRunningApps();
        // Opening the screen binds exactly one service connection. With nothing reported as owned,
        // the user is not upgraded.
        assertEquals(1, shadowOf(Apps.app()).getBoundServiceConnections().size());
        assertFalse(BillingHelper.hasUserUpgraded(activity));

        // Confirming the upgrade dialog and idling runs the buy flow. No activity is started for a
        // result and the user stays unpaid.
        BillingHelper.askUserToUpgrade(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(BillingHelper.hasUserUpgraded(activity));
    }

    @Test
    public void aBillingServiceThatOwnsThePremiumItemUpgradesTheUser() {
        // The stub's getPurchases answers RESPONSE_CODE 0 with a purchase list holding only the
        // premium SKU. That is enough for hasUserUpgraded to be true once the screen starts.
        shadowOf(Apps.app()).setComponentNameAndServiceForBindServiceForIntent(BILLING, new ComponentName("com.android.vending", "Billing"),
                new IInAppBillingService.Stub() {
                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                        Bundle owned = new Bundle();
                        owned.putInt("RESPONSE_CODE", 0);
                        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList(Apps.BILLING_SKU)));
                        return owned;
                    }

                    @Override
                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                        // An empty bundle, so no buy intent is offered.
                        return new Bundle();
                    }
                });
        RunningAppsActivity activity = Apps.startRunningApps();
        assertTrue(BillingHelper.hasUserUpgraded(activity));

        Apps.reset();
        // After reset, with the recorded connections cleared, opening the screen again must add no
        // service binding.
        shadowOf(Apps.app()).getBoundServiceConnections().clear();
        Apps.startRunningApps();
        assertEquals(0, shadowOf(Apps.app()).getBoundServiceConnections().size());
    }

    @Test
    public void aPurchaseResultUpgradesTheUserOnlyForThePremiumItemWithThisAppsPayload() {
        RunningAppsActivity activity = Apps.startRunningApps();
        // Three rejected results in turn: another SKU, the right SKU with another package as
        // payload, and the right item with RESULT_CANCELED. None of them upgrades the user.
        BillingHelper.onActivityResult(BillingHelper.REQUEST_BUY, Activity.RESULT_OK, Apps.purchase("com.other.item", activity.getPackageName()), activity);
        assertFalse(BillingHelper.hasUserUpgraded(activity));
        BillingHelper.onActivityResult(BillingHelper.REQUEST_BUY, Activity.RESULT_OK, Apps.purchase(Apps.BILLING_SKU, "com.other.app"), activity);
        assertFalse(BillingHelper.hasUserUpgraded(activity));
        BillingHelper.onActivityResult(BillingHelper.REQUEST_BUY, Activity.RESULT_CANCELED, Apps.purchase(Apps.BILLING_SKU, activity.getPackageName()), activity);
        assertFalse(BillingHelper.hasUserUpgraded(activity));

        // Only RESULT_OK with the premium SKU and this app's package as payload upgrades the user,
        // and it also shows the pro confirmation toast.
        BillingHelper.onActivityResult(BillingHelper.REQUEST_BUY, Activity.RESULT_OK, Apps.purchase(Apps.BILLING_SKU, activity.getPackageName()), activity);
        assertTrue(BillingHelper.hasUserUpgraded(activity));
        assertEquals(activity.getString(R.string.pro_confirmation), ShadowToast.getTextOfLatestToast());
    }
}
