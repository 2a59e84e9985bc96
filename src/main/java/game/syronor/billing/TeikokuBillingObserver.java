/*
 * Connects the billing activity to a BillingMain_syronor instance and to a server item-list fetch.
 * initializeBilling first builds the billing object, then starts an asynchronous item-list
 * request. That request's callbacks copy price and point onto matching activity.skuList entries,
 * mark the unmatched ones unavailable and ask the activity to show the list. Billing callbacks run
 * observer or activity logic before the inherited behavior. onResume, startBilling and
 * startRestore dereference billingMainSyronor, so initializeBilling must run before them.
 */
package game.syronor.billing;

import android.content.Intent;
import android.util.Log;

import game.syronor.billing.common.http.itemcodeGet;
import game.syronor.billing.teikoku.BillingMain_syronor;

import java.util.HashSet;
import java.util.Iterator;

public class TeikokuBillingObserver extends BillingObserverBase {
    /**
     * Null until createBillingMain runs. It is replaced by a new instance each time handleItemGet
     * runs.
     */
    private BillingMain_syronor billingMainSyronor;

    public TeikokuBillingObserver(SyronorBillingBaseActivity activity) {
        super(activity);
    }

    @Override
    public void initializeBilling() {
        createBillingMain();
        getItemList_syronor();// フレームワーク用にKemcoServerからの購入可能リスト取得
    }

    /**
     * The request is asynchronous, so this always returns null. Results arrive later through the
     * callbacks below.
     */
    @SuppressWarnings("rawtypes")
    private String[] getItemList_syronor() {
        new itemcodeGet(activity) {//非同期で実行
        	// Shared by both callbacks. itemcodeGet always calls itemList before itemPointList, so
        	// by the time itemPointList runs this set already holds every sku matched in the full
        	// list, including entries with zero points.
        	private final HashSet<SyronorSku> availItem=new HashSet<SyronorSku>();
            @Override
            public void itemPointList(int count, String[] name, int[] price,
                    int[] point) {
            	// For each sku, the first server entry with the same code wins. Null names from
            	// malformed records never match, because equals(null) is false.
            	for(SyronorSku sku : activity.skuList){
                	for(int i = 0;i < count;i++){
                		if(sku.itemCode.equals(name[i])){
                			sku.price=price[i];
                			sku.point=point[i];
                			availItem.add(sku);
                			break;
                		}
                	}
                }
            	// A sku stays available if either callback matched it. This loop only ever sets
            	// isAvailable to false, never back to true.
            	for(SyronorSku sku:activity.skuList){
            		if(!availItem.contains(sku)){
            			sku.isAvailable=false;
            		}
            	}
            	activity.showBillingList();
            }
            @Override
            public void itemListError(String message) {
                // Reached on no network, an empty response or the reply "ERR". The list is not
                // shown in that case.
                String lastAlert=activity.getString(R.string.kbt_error_failed_itemdata);
                activity.showErrorDialog(lastAlert,true,"");
            }
            @Override
            public void itemList(int count, String[] name, int[] price,
                    int[] point) {
            	// Iterates by server entry and stops at the first sku with that code. The point
            	// callback later overwrites price and point with the same values.
            	for(int i = 0;i < count;i++){
                	for(SyronorSku sku : activity.skuList){
                		if(sku.itemCode.equals(name[i])){
                			sku.price=price[i];
                			sku.point=point[i];
                			availItem.add(sku);
                			break;
                		}
                	}
                }
            }
        }.listGet_start();
        return null;
    }
	private void createBillingMain(){
	    Log.d(TAG, "PurchaseID="+getPurchaseID(activity));
		// Each override runs observer or activity handling first and then the inherited method.
		billingMainSyronor = new BillingMain_syronor(activity,getDlResponse(),getPurchaseID(activity)) {
			
			// handleItemGet replaces billingMainSyronor while this callback is still running, so
			// the super call below runs on the old instance.
			@Override
			public void item_Get(int point, String[] item, String dlContent,
					String[] itemGetCode) {
                // ジェネリックでカスタマイズ
                TeikokuBillingObserver.this.handleItemGet(point, item, dlContent, itemGetCode);
				super.item_Get(point, item, dlContent, itemGetCode);
			}

			@Override
			public void biillingError(String error) {
				//エラーを報告する
			    activity.handleBillingError(error);
				super.biillingError(error);
			}
			
			@Override
			public void notBilling() {
				// 購入なし
			    activity.handleBillingError("NOTPAY");
				super.notBilling();
			}
		};//end billing_syronor
	}
	/**
	 * The saved download response changed, so a new billing main picks it up.
	 */
	@Override
	protected void handleItemGet(int point, String[] item, String dlContent, String[] itemGetCode) {
        // Runs before createBillingMain so that the new instance reads the updated
        // getDlResponse(). In the reverse order it would get the old value.
        super.handleItemGet(point, item, dlContent, itemGetCode);
        createBillingMain();
    }

    @Override
	public void onResume() {
		if(!billingMainSyronor.http_flag)
			billingMainSyronor.payInfo();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void startBilling(String item_code) {
    	billingMainSyronor.start_Billing(item_code);
    }

    @Override
    public void startRestore() {
        // Restore reuses the purchase entry point with an empty item code.
        billingMainSyronor.start_Billing("");
    }

}
