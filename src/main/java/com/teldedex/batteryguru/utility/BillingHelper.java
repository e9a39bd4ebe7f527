/*
 * Tracks whether the premium in-app product is owned, using Google Play's In-app Billing v3
 * service. Callers first call initiateServiceConnection to create the shared connection and then
 * bindBillingService. When the service connects, owned purchases are queried and the result is
 * written to the package-named preference file, which hasUserUpgraded reads. A purchase starts
 * with askUserToUpgrade or upgradeToPremium, and its result must be passed back through
 * onActivityResult, which updates the same flag and preference. All state is static, so every
 * caller shares one connection and one service stub.
 */
package com.teldedex.batteryguru.utility;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.teldedex.batteryguru.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class BillingHelper {

    // Billing Service.
    private static IInAppBillingService mService;
    /**
     * Created once and reused by bind and unbind, so unbindService receives the same instance that
     * bindService did.
     */
    private static ServiceConnection mServiceConn;
    /**
     * In-memory copy of the premium flag; hasUserUpgraded reads the stored preference instead of
     * this field.
     */
    private static boolean PREMIUM_PURCHASED = false;

    // Activity Constants.
    public static final int REQUEST_BUY = 3;

    /**
     * Later calls return the existing connection and ignore their context, so the first caller's
     * context is the one used for the purchase check.
     */
    public static ServiceConnection initiateServiceConnection(final Context context) {
        if (mServiceConn == null) {
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                    // Runs after mService is assigned, because checkPremiumUpgrade calls through
                    // it.
                    PREMIUM_PURCHASED = BillingHelper.checkPremiumUpgrade(context);
                    Logger.log("Billing service connected");
                }
            };
        }

        return mServiceConn;
    }

    /**
     * Unbinds only while connected, and logs instead of throwing if unbinding fails; mServiceConn
     * is kept so it can be bound again.
     */
    public static void unbindService(Context context) {
        if (mService != null) {
            try {
                context.unbindService(mServiceConn);
            } catch (Exception t) {
                Log.d("BillingHelper", "Billing service not connected");
            }
        }
    }

    /**
     * Requires initiateServiceConnection to have run; otherwise it only logs.
     */
    public static void bindBillingService(Context context) {
        if (mServiceConn == null) {
            Logger.log("Billing service connection null");
        } else {
            if (mService != null) {
                Logger.log("Billing service already bound");
            }

            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // The explicit package limits the bind to the Play Store's billing service.
            serviceIntent.setPackage("com.android.vending");
            context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns true only when the response code is OK (0) and the owned list contains BILLING_SKU;
     * a null continuation token asks for the first page. Any other code, or a RemoteException,
     * returns false and leaves the stored preference untouched.
     */
    private static boolean checkPremiumUpgrade(Context context) {
        try {
            Logger.log("Checking premium upgrade");
            Bundle ownedItems =
                    mService.getPurchases(BillingHelper.REQUEST_BUY, context.getPackageName(), "inapp", null);
            if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                // A missing item list counts as not purchased.
                PREMIUM_PURCHASED = ownedSkus != null && ownedSkus.contains(Enumeration.Billing.BILLING_SKU);
                setPremiumPreference(context);
                Logger.log("Premium purchased? " + PREMIUM_PURCHASED);

                return PREMIUM_PURCHASED;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * commit writes synchronously, so the value is on disk before hasUserUpgraded reads it.
     */
    private static void setPremiumPreference(Context context) {
        PreferenceHelper.getSharedPreferences(context)
                .edit()
                .putBoolean(Enumeration.Preferences.PREMIUM_UPGRADE, PREMIUM_PURCHASED)
                .commit();
    }

    /**
     * Defaults to false, and reflects the last successful check even before the service connects.
     */
    public static boolean hasUserUpgraded(Context context){
        return PreferenceHelper.getSharedPreferences(context).getBoolean(Enumeration.Preferences.PREMIUM_UPGRADE, false);
    }

    /**
     * A missing RESPONSE_CODE extra defaults to 0 and is treated as success. The purchase counts
     * only if productId is BILLING_SKU and developerPayload equals the package name, which is the
     * payload upgradeToPremium sends.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Context context) {
        if (requestCode == REQUEST_BUY) {
            if (resultCode == Activity.RESULT_OK) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                if (responseCode == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                        PREMIUM_PURCHASED = jsonObject.getString("productId").equals(Enumeration.Billing.BILLING_SKU)
                                && jsonObject.getString("developerPayload").equals(context.getPackageName());

                        // Stored either way, so a mismatched product or payload persists false.
                        setPremiumPreference(context);
                        if (PREMIUM_PURCHASED) {
                            Toast.makeText(context, context.getString(R.string.pro_confirmation), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // If the purchase data is missing or malformed, the flag is not reassigned
                        // and the preference is not written.
                        Logger.log(e);
                        Toast.makeText(context, e.getClass().getName() + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public static void askUserToUpgrade(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.upgrade_premium_dialog);
        builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                upgradeToPremium(activity);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The result comes back to the activity's onActivityResult under REQUEST_BUY, where it must be
     * forwarded to BillingHelper.onActivityResult. A non-zero response or missing intent does
     * nothing. Exceptions, including those from calling this before the service connects, are
     * shown in a toast.
     */
    public static void upgradeToPremium(Activity activity) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(REQUEST_BUY,activity.getPackageName(), Enumeration.Billing.BILLING_SKU, "inapp", activity.getPackageName());

            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),REQUEST_BUY, null, 0, 0, 0);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
            Toast.makeText(activity, e.getClass().getName() + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
