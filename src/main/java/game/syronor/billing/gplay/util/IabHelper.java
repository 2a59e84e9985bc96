package game.syronor.billing.gplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/** Talks to the Play Store's in-app billing service (version 3). */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List moreSkus, QueryInventoryFinishedListener listener) {
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
    }

    public void dispose() {
    }

    public static String getResponseDesc(int code) {
        return String.valueOf(code);
    }
}
