/*
 * Base of each market's purchase flow behind the billing screen: `SyronorBillingBaseActivity`
 * creates one observer, calls `initializeBilling()`, and forwards its resume and activity results
 * to it. Subclasses report a delivered purchase through `handleItemGet()`, which thanks the
 * player, saves the store's download response, credits points and items, and ends the screen
 * through `onSuccess()`. The saved download response is what `getDlResponse()` reads back on the
 * next start.
 */
package game.syronor.billing;

import android.content.Context;
import android.content.Intent;

import game.syronor.billing.gplay.inapp.savePreData;
import game.syronor.billing.gplay.util.SyronorServerVerifier;

/**
 * One market's purchase flow behind the billing screen.
 */
public abstract class BillingObserverBase {
    protected static final String TAG = "BillingObserver";
    protected SyronorBillingBaseActivity activity;

    public BillingObserverBase(SyronorBillingBaseActivity activity) {
        this.activity = activity;
    }

    public abstract void initializeBilling();

    public abstract void onResume();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void startBilling(String itemCode);

    public abstract void startRestore();

    protected void handleItemGet(int point, String[] item, String dlContent, String[] itemGetCode) {
        // With `point` 100, the toast reads the thanks text followed by `pointUnitFront` + "100" +
        // `pointUnit` and the add-point text; with 0 points only the thanks text is shown.
        String alert = activity.getString(R.string.kb_purchase_thanks);
        String pt = activity.pointUnitFront + point + activity.pointUnit;
        if (point > 0) {
            alert += pt + " " + activity.getString(R.string.kb_add_point);
        }

        activity.showToast(alert);

        // ★dlContentをセーブするには保存タイミングでここに追記
        saveDlResponse(dlContent);

        // Points and items are stored before `onSuccess()`, because `onSuccess()` closes the
        // screen and the game's callback may read them straight away.
        SyronorBilling.appendPoint(point, activity);
        SyronorBilling.appendMonthlyPoint(point,activity);

        SyronorBilling.appendEntitledItem(item, activity);

        // `onSuccess()` hands "" to the game's callback, not the bought item code.
        activity.onSuccess("");

    }

    /** The store's download response saved after the last purchase. */
    protected String getDlResponse() {
        // The saved data is keyed by the package name, the same key `saveDlResponse` writes.
        return new savePreData(activity, activity.getPackageName()).getUnlockedItems();
    }

    protected void saveDlResponse(String dlResponse) {
        new savePreData(activity, activity.getPackageName()).setUnlockedItems(dlResponse);
    }

    protected static String getPurchaseID(Context context) {
        return SyronorServerVerifier.getPurchaseID(context);
    }
}
