/*
 * Wraps the Play Store's in-app billing service behind callbacks. startSetup binds the service and
 * stores it in mService, which every later call reads, so setup must finish before queries,
 * purchases or consumes. Inventory queries and consumes copy mService, call the service on a new
 * thread, and post their answer to the main thread through mMainHandler. A purchase starts the
 * store's screen in launchPurchaseFlow and ends when the activity passes its result to
 * handleActivityResult, which checks the signature with Security before handing back a Purchase.
 */
package game.syronor.billing.gplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3), bound in startSetup. Queries and
 * consumes run on a worker thread; every listener hears its answer on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * Store response code for billing unavailable; setup also reports it when no service can be
     * bound.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // このクラス自身のエラーコード（IabResultがエラー文字列にする）
    static final int ERROR_REMOTE = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION = -1003;
    static final int ERROR_SEND_INTENT = -1004;
    /**
     * Reported by handleActivityResult for any result code other than RESULT_OK, whatever the
     * returned bundle says.
     */
    static final int ERROR_USER_CANCELLED = -1005;
    /**
     * Billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Product type sent with each request, so only one-time items are queried, bought and consumed
     * here.
     */
    private static final String INAPP = "inapp";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    /**
     * Unlike the other listeners, this one takes the purchase first and the result second.
     */
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Handler on the main looper; worker threads and the failed-bind path post listener calls
     * through it, so those calls run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebug;
    /**
     * Kept so dispose can unbind; null when binding failed or after dispose.
     */
    private ServiceConnection mConnection;
    /**
     * Set when the service connects and cleared on disconnect or dispose; every remote call reads
     * it, so calls made before setup finishes see null.
     */
    private IInAppBillingService mService;
    /**
     * Request code and listener of the purchase flow in progress; handleActivityResult matches the
     * code and clears the listener, so each flow is answered once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    /**
     * Builds every IabResult the helper hands out and logs it when debug logging is on.
     */
    private IabResult result(int response, String message) {
        IabResult result = new IabResult(response, message);
        if (mDebug) Log.d(TAG, result.toString());
        return result;
    }

    /**
     * Binds the Play Store's billing service; where none answers, setup fails with billing
     * unavailable (3). Either answer comes later on the main thread, as a bound service's does.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Asks whether in-app items are supported for this package; the store's code,
                    // with 0 meaning supported, goes straight to the listener.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    response = ERROR_REMOTE;
                }
                listener.onIabSetupFinished(result(response, "Billing setup"));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // Binding is skipped when no service answers the intent and counts as failed when
        // bindService returns false; either way the listener hears code 3, posted rather than
        // called so that it arrives after startSetup returns, as the connected case does.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            // Nothing is bound, so dispose must not try to unbind it.
            mConnection = null;
            final IabResult unavailable = result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service");
            mMainHandler.post(() -> listener.onIabSetupFinished(unavailable));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** The purchases held, and with querySkuDetails the details of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Copies the reference before the thread starts, so the worker keeps using the same
        // service even if mService changes meanwhile.
        final IInAppBillingService service = mService;
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                // Owned purchases come first; SKU details are fetched only when asked and only
                // after the purchase query succeeded, so a failure there keeps its own error code.
                result = queryPurchases(service, inv);
                if (result.isSuccess() && querySkuDetails) {
                    result = querySkuDetails(service, inv, moreSkus);
                }
            } catch (RemoteException e) {
                result = result(ERROR_REMOTE, "Inventory");
            } catch (JSONException e) {
                result = result(ERROR_BAD_RESPONSE, "Inventory");
            }
            // Effectively final copy for the posted lambda, since result is assigned on several
            // paths.
            IabResult answer = result;
            // Even on error the listener gets the Inventory, holding whatever was read before the
            // failure.
            mMainHandler.post(() -> listener.onQueryInventoryFinished(answer, inv));
        }).start();
    }

    /**
     * Pages through owned purchases: each call returns one page plus, when more remain, a
     * continuation token sent with the next call; the loop ends once no token comes back.
     */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        String continuation = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), INAPP, continuation);
            int response = responseCode(owned);
            // A nonzero code stops paging at once; purchases from earlier pages stay in inv.
            if (response != 0) {
                return result(response, "Purchases");
            }
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel, entry i of one belonging to entry i of
            // the other.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                // Keyed by SKU, so a later purchase with the same SKU replaces an earlier one.
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
            continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuation != null);
        return result(0, "Purchases");
    }

    @SuppressWarnings("unchecked")
    private IabResult querySkuDetails(IInAppBillingService service, Inventory inv, List skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // The service takes an ArrayList of strings, so the raw list is copied into one, hence the
        // suppressed unchecked warning.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle answer = service.getSkuDetails(API_VERSION, mContext.getPackageName(), INAPP, query);
        int response = responseCode(answer);
        if (response != 0) {
            return result(response, "Sku details");
        }
        for (String json : answer.getStringArrayList("DETAILS_LIST")) {
            SkuDetails details = new SkuDetails(json);
            // Keyed by product id, which getSkuDetails later looks up.
            inv.mSkuMap.put(details.mSku, details);
        }
        return result(0, "Sku details");
    }

    /** Starts the Play Store's buy screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult failure;
        try {
            // On code 0 the listener is stored and the store's screen started, and the answer
            // arrives later through handleActivityResult; any other outcome calls the listener
            // right away with a null purchase.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, INAPP, "");
            int response = responseCode(buy);
            if (response == 0) {
                // Stored before the screen starts, so handleActivityResult can match the result
                // against them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = result(response, "Buy " + sku);
        } catch (RemoteException e) {
            failure = result(ERROR_REMOTE, "Buy " + sku);
        } catch (IntentSender.SendIntentException e) {
            // The flow was recorded but its screen never opened, so the stored listener is dropped
            // and hears the failure directly below instead.
            mPurchaseListener = null;
            failure = result(ERROR_SEND_INTENT, "Buy " + sku);
        }
        listener.onIabPurchaseFinished(failure, null);
    }

    /** True when the result belongs to the purchase flow started here: its listener then hears it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving when no flow is open, is left to the
        // caller.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        // Cleared before answering, so a repeated result for the same code is not delivered twice.
        mPurchaseListener = null;
        // A missing intent counts as a bad response; an intent without a response code counts as
        // 0.
        int response = data == null ? ERROR_BAD_RESPONSE : responseCode(data.getExtras());
        // Example: resultCode RESULT_CANCELED with a bundle code of 0 becomes -1005 and a null
        // purchase.
        if (resultCode != Activity.RESULT_OK) {
            response = ERROR_USER_CANCELLED;
        }
        Purchase purchase = null;
        if (response == 0) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Only JSON that verifies against the public key yields a Purchase; otherwise the
                // code becomes -1003 and the purchase stays null.
                if (Security.verifyPurchase(mPublicKey, json, signature)) {
                    purchase = new Purchase(json, signature);
                } else {
                    response = ERROR_VERIFICATION;
                }
            } catch (JSONException e) {
                response = ERROR_BAD_RESPONSE;
            }
        }
        listener.onIabPurchaseFinished(result(response, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        // Wraps the purchase in a one-item list and unpacks the first purchase and first result
        // for the single listener.
        consumeAsync(Collections.singletonList(purchase),
                (purchases, results) -> listener.onConsumeFinished(purchases.get(0), results.get(0)));
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final IInAppBillingService service = mService;
        new Thread(() -> {
            List<IabResult> results = new ArrayList<IabResult>();
            // Consumes one at a time; a failure on one item is recorded and the loop goes on, so
            // results stays index-aligned with purchases.
            for (Purchase purchase : purchases) {
                int response;
                try {
                    // Uses the purchase token read from the purchase JSON.
                    response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                } catch (RemoteException e) {
                    response = ERROR_REMOTE;
                }
                results.add(result(response, "Consume " + purchase.getSku()));
            }
            mMainHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
        }).start();
    }

    public void dispose() {
        // Unbinds only if binding succeeded; the fields are cleared either way, so later calls see
        // no service and a late purchase result is ignored.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
    }

    private static int responseCode(Bundle answer) {
        // 応答コードがないときはOK、IntegerでもLongでも読む
        Object code = answer == null ? null : answer.get("RESPONSE_CODE");
        return code == null ? 0 : ((Number) code).intValue();
    }

    /**
     * Maps a code to text: 0 to 8 are store codes, -1001 to -1005 this helper's own, and anything
     * else is named with its number.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case ERROR_REMOTE: return "Remote exception";
            case ERROR_BAD_RESPONSE: return "Bad response";
            case ERROR_VERIFICATION: return "Signature verification failed";
            case ERROR_SEND_INTENT: return "Send intent failed";
            case ERROR_USER_CANCELLED: return "User cancelled";
            default: return "Unknown response " + code;
        }
    }
}
