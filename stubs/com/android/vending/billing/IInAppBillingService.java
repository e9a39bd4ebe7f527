/*
 * Stand-in for the Play Store's in-app billing service, which only the Play Store app of a device
 * serves. Stub.asInterface hands back the binder itself when it is a billing service (a test's
 * own); for any other binder, null included, it hands back the unpaid answer: nothing is owned and
 * every buy request is refused.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Unpaid extends Stub {
        /**
         * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
         */
        private static final int BILLING_UNAVAILABLE = 3;

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            return owned;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle refused = new Bundle();
            refused.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return refused;
        }
    }
}
