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

    /** The store's download response saved after the last purchase. */
    protected String getDlResponse() {
        return new savePreData(activity, activity.getPackageName()).getUnlockedItems();
    }

    protected void saveDlResponse(String dlResponse) {
        new savePreData(activity, activity.getPackageName()).setUnlockedItems(dlResponse);
    }

    protected static String getPurchaseID(Context context) {
        return SyronorServerVerifier.getPurchaseID(context);
    }
}
