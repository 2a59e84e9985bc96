/*
 * Google Play purchase flow behind the billing screen. `initializeBilling()` wraps a
 * `BillingV3Main` whose item, error and no-purchase hooks report to the screen. Unless restoring,
 * it asks Play for the prices of the requested items. Each answer comes back through
 * `onActivityResult`: a price list fills in `priceString` and shows the list, and "RESULT" lets
 * `BillingV3Main` finish the purchase. Restore is a billing start with an empty item code.
 */
package game.syronor.billing;

import android.content.Intent;

import game.syronor.billing.gplay.BillingV3Main;

/**
 * Google Play's purchase flow behind the billing screen: BillingV3Main starts syronorBillingV3Act,
 * whose answer comes back in the RESPONS extra of onActivityResult.
 */
public class GplayBillingObserver extends BillingObserverBase {
    private static final String ITEM_LIST = "GET_ITEM_LIST:";
    private BillingV3Main billingV3Main;

    public GplayBillingObserver(SyronorBillingBaseActivity activity) {
        super(activity);
    }

    @Override
    public void initializeBilling() {
        // The download response saved after the last purchase is handed back to `BillingV3Main` on
        // each start.
        billingV3Main = new BillingV3Main(activity, getDlResponse()) {
            @Override
            public void item_Get(int point, String[] item, String dlContent, String[] itemGetCode) {
                // The screen is credited and closed before the base `item_Get` runs.
                GplayBillingObserver.this.handleItemGet(point, item, dlContent, itemGetCode);
                super.item_Get(point, item, dlContent, itemGetCode);
            }

            @Override
            public void biillingError(String error) {
                activity.handleBillingError(error);
                super.biillingError(error);
            }

            @Override
            public void notBilling() {
                // 購入なし
                activity.handleBillingError("NOTPAY");
                super.notBilling();
            }
        };
        // 復元のときは価格を問い合わせない
        if (!activity.skuList.isEmpty()) {
            String[] codes = new String[activity.skuList.size()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = activity.skuList.get(i).itemCode;
            }
            // The item list is not shown here; it appears only once the price answer reaches
            // `onActivityResult`.
            billingV3Main.getGplayItemList(codes);
        }
    }

    @Override
    public void onResume() {
    }

    /** "GET_ITEM_LIST:code=price,..." sets the prices, "RESULT" delivers the purchase, anything else is an error. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String respons = data == null ? "" : data.getStringExtra("RESPONS");
        if (respons.startsWith(ITEM_LIST)) {
            // For example, "GET_ITEM_LIST:point100=$1.20" sets the `point100` SKU's `priceString`
            // to "$1.20".
            for (String entry : respons.substring(ITEM_LIST.length()).split(",")) {
                // Splitting at the first '=' only keeps any later '=' inside the price; entries
                // with no '=' are skipped, and codes not in `skuList` are ignored.
                String[] codePrice = entry.split("=", 2);
                for (SyronorSku sku : activity.skuList) {
                    if (codePrice.length == 2 && sku.itemCode.equals(codePrice[0])) {
                        sku.priceString = codePrice[1];
                    }
                }
            }
            activity.showBillingList();
        } else if (respons.equals("RESULT")) {
            billingV3Main.pay_result();
        } else {
            activity.handleBillingError(respons);
        }
    }

    @Override
    public void startBilling(String itemCode) {
        billingV3Main.start_Billing(itemCode);
    }

    @Override
    public void startRestore() {
        // An empty item code is how restore asks `BillingV3Main` for earlier purchases.
        billingV3Main.start_Billing("");
    }
}
