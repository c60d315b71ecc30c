/*
 * Stand-in for Google Play's in-app billing service (billing API version 3), which can't be had:
 * IabHelper binds to it as to Google Play's, and Stub.asInterface hands back this in-process
 * stand-in whatever binder the host gives. It takes no payment: every purchase answers unpaid
 * (response 6) unless a test's own call (PlayStore.answerPurchasesWith) sets another refusal, such
 * as a cancel (1). Purchases are owned only where a test's own call grants one (PlayStore.grant: an
 * earlier purchase, paid and not yet consumed), signed with the stand-in's own key.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder binder) {
            return PlayStore.INSTANCE;
        }
    }

    final class PlayStore implements IInAppBillingService {

        static final PlayStore INSTANCE = new PlayStore();

        private static final int UNPAID = 6;

        private int buyResponse = UNPAID;

        /** Owned purchases: token to {data, signature}. */
        private final Map<String, String[]> owned = new LinkedHashMap<>();

        private KeyPair key;

        /** A test's call: purchases answer this refusal code instead of unpaid (6). */
        public static synchronized void answerPurchasesWith(int responseCode) {
            if (responseCode == 0) {
                throw new IllegalArgumentException("the stand-in takes no payment");
            }
            INSTANCE.buyResponse = responseCode;
        }

        /** A test's call: the user owns a purchase of sku, paid earlier with this developer payload. */
        public static synchronized void grant(String packageName, String sku, String developerPayload) {
            try {
                String token = UUID.randomUUID().toString();
                String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                INSTANCE.owned.put(token, new String[]{data, INSTANCE.sign(data)});
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A test's call: back to unpaid answers and nothing owned. */
        public static synchronized void reset() {
            INSTANCE.buyResponse = UNPAID;
            INSTANCE.owned.clear();
        }

        private String sign(String data) {
            try {
                if (key == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    key = generator.generateKeyPair();
                }
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(key.getPrivate());
                signature.update(data.getBytes("UTF-8"));
                return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            for (String[] purchase : owned.values()) {
                if (purchase[0].contains("\"productId\":" + JSONObject.quote(sku))) {
                    return response(7);
                }
            }
            return response(buyResponse);
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                try {
                    skus.add(new JSONObject(purchase[0]).getString("productId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
            Bundle answer = response(0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }

        private static Bundle response(int code) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", code);
            return answer;
        }
    }
}
