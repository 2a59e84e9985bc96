// Stand-in for the Play Store's in-app billing (version 3) service (outside code, the Play Store
// app): a plain binder in this process that answers from the products (sku, price) the run or a
// test gives it. It answers unpaid: getBuyIntent gives BILLING_RESPONSE_RESULT_USER_CANCELED and
// getPurchases nothing, until a test's own pay(sku) holds a purchase, signed with this stand-in's
// own key pair (its public half is getPublicKey()); consumePurchase removes it. A run or a test
// makes it found and bound with Robolectric's package manager resolve info for the intent action
// com.android.vending.billing.InAppBillingService.BIND + package com.android.vending, and
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final KeyPair keyPair;
    private final Map<String, String> prices = new LinkedHashMap<>();
    private final Map<String, String[]> purchases = new LinkedHashMap<>(); // sku → data, signature, token
    private int orders;

    public InAppBillingService() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public half of this stand-in's key pair, X.509 in base64, for android.publickey. */
    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public synchronized void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    /** A test's own call: the Play Store now holds a paid purchase of sku. */
    public synchronized void pay(String sku) {
        try {
            String token = "token." + ++orders;
            String data = new JSONObject().put("orderId", "order." + orders).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            purchases.put(sku, new String[]{data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), token});
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Always OK in this stub, whatever the version or type.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    // Details hold only productId, type and price, while Play's also hold title
                    // and description.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", prices.get(sku)).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * Always canceled in this stub, whereas Play answers OK with a BUY_INTENT PendingIntent.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(RESULT_USER_CANCELED);
    }

    /**
     * Type and continuation token are ignored, and every held purchase comes back in one answer.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : purchases.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : purchases.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                purchases.remove(purchase.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
