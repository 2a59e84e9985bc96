package game.syronor.billing;

import android.content.Intent;

/**
 * Google Play's purchase flow behind the billing screen (BillingV3Main and syronorBillingV3Act).
 */
public class GplayBillingObserver extends BillingObserverBase {

    public GplayBillingObserver(SyronorBillingBaseActivity activity) {
        super(activity);
    }

    @Override
    public void initializeBilling() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void startBilling(String itemCode) {
        activity.handleBillingError("BILLINGERROR_RESULT_BILLING_UNAVAILABLE");
    }

    @Override
    public void startRestore() {
        activity.handleBillingError("BILLINGERROR_RESULT_BILLING_UNAVAILABLE");
    }
}
