/*
 * Runs one Google Play in-app billing request through IabHelper, either a price lookup for a list
 * of SKUs or a purchase of a single SKU. onCreate reads the public key and starts setup, and setup
 * queries the inventory. The inventory listener either returns prices at once or fetches the item
 * list from the server into a SyronorInventory. consumePurchases then consumes leftover
 * consumables, rebuilds the savePreData backup and calls billingRequest, and the purchase and
 * consume listeners record the result. A one-second timer bounds the foreground time, and every
 * outcome leaves through finish(String).
 */
package game.syronor.billing.gplay.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import game.syronor.billing.SyronorBilling;
import game.syronor.billing.SyronorBillingBaseActivity;
import game.syronor.billing.R;
import game.syronor.billing.common.http.httpres;
import game.syronor.billing.gplay.util.IabHelper;
import game.syronor.billing.gplay.util.IabResult;
import game.syronor.billing.gplay.util.Inventory;
import game.syronor.billing.gplay.util.SyronorServerVerifier;
import game.syronor.billing.gplay.util.Purchase;
import game.syronor.billing.gplay.util.Security;
import game.syronor.billing.gplay.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Runs one billing request for the SKU passed in "SYRONOR_ITEM_ID" and always ends by calling
 * finish(String), which returns the outcome string in the "RESPONS" extra with RESULT_OK, even
 * when the outcome is an error.
 */
public class syronorBillingV3Act extends FragmentActivity {
	private static final String TAG = "V3Act";
	String mPublicKey;
	IabHelper mHelper;
	/**
	 * Holds either one SKU to buy, an empty string, or "GET_ITEM_LIST," followed by
	 * comma-separated SKUs whose prices are wanted.
	 */
	String mSKU;
	private SyronorServerVerifier	mSyronorServerVerifier;
	SyronorInventory mSyronorInventory = null;
	Inventory mInventory = null;
	AlertDialog chack_Dialog;
	ProgressDialog load_Dialog;
	private httpres http;
	public timer time_Restriction;
	Context mContext;
	String pac_name,dev_name;
	private savePreData pref_dat;
    private int sflag = 0;

	/**
	 * Passed to launchPurchaseFlow and matched again by mHelper.handleActivityResult in
	 * onActivityResult.
	 */
	private static final int RC_REQUEST = 1001;
	private static final int START 		= 0;
	private static final int INAPP 		= 1;
	private static final int PAYINFO 	= 2;
	private static final int END 		= 3;

	private static final String ITEMS_URL = "https://android.store-server.example/app/item/getitemlist.php?";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // screen orientation
        if( SyronorBilling.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
            this.setRequestedOrientation(SyronorBilling.getOrientation());
        }
        sflag = 0;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.billing);
		pac_name = getPackageName();
		pref_dat  = new savePreData(syronorBillingV3Act.this,pac_name);
        if(pref_dat.resChackFlag() && !pref_dat.resBackup().equals("")){
            mSKU = "";
        }else {
            // Without a pending flag plus backup data, the flag and all three lists are reset so
            // entries from an earlier run are not carried into this one.
            pref_dat.savChackFlag(false);
            pref_dat.savBackClear();
        }
		String deve = "";
		try {
			deve = URLEncoder.encode(Build.MODEL,"utf-8");
		} catch (UnsupportedEncodingException e) {}
		dev_name = deve;
		// Must exist before onResume runs, because a null timer there ends the activity with
		// "SUSPENSION".
		time_Restriction = new timer();

        sflag = INAPP;
        mContext = this;

		Intent intent = getIntent();
		mSKU = intent.getStringExtra("SYRONOR_ITEM_ID");

        try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			// The public key comes from the "android.publickey" manifest meta-data and is used for
			// both IabHelper setup and Security.verifyPurchase. A missing application info or
			// meta-data ends the activity with "No public key".
			if (info.metaData == null) throw new PackageManager.NameNotFoundException();
			mPublicKey = info.metaData.getString("android.publickey");
		    mHelper = new IabHelper(this, mPublicKey);
            mHelper.enableDebugLogging(true);

			mHelper.startSetup(new
	            IabHelper.OnIabSetupFinishedListener() {
		            public void onIabSetupFinished(IabResult result) {
							if (!result.isSuccess()) {
								errorAct(result.getAPI2ErrorMessage());
								return;
							}
							// A plain SKU needs only ownership data; the list form asks for SKU
							// details (the true argument) so prices can be read later. For
							// "GET_ITEM_LIST,gem100,gem500", tmp is [gem100, gem500].
							if( mSKU.indexOf("GET_ITEM_LIST") == -1){
								mHelper.queryInventoryAsync(mGotInventoryListener);
							}else{
								// the first entry is the GET_ITEM_LIST marker, the rest are SKUs
								List tmp = new ArrayList();
								String list[] = mSKU.split(",",0);
								for (int i=0; i < list.length; i++) {
									if(i != 0) {
										tmp.add(list[i]);
									}
								}
								mHelper.queryInventoryAsync(true, tmp, mGotInventoryListener);
							}
                        }
			});
        }catch (PackageManager.NameNotFoundException e) {
			errorAct("No public key");
			e.printStackTrace();
		}
	}

	/**
	 * Consumable SKUs that are still owned are consumed before a new purchase can start. If any
	 * are found, the backup is cleared and rebuilt from the current inventory. The rebuild stops
	 * at the first signature that fails to verify, and the activity then ends with
	 * "SYRONOR_SERVER_VERIFICATION_FAILED".
	 */
	private void consumePurchases() {
		// Collects the consumable SKUs from the server list that Play still reports as owned.
		final List<Purchase> list= new ArrayList<Purchase>();		
		for (String i : mSyronorInventory.getConsumableItems()) {
			if(mInventory.hasPurchase(i)) {
				list.add(mInventory.getPurchase(i));
			}
		}
		if(list.size() > 0) {
			// Clearing here forces the rebuild below whenever leftovers exist; otherwise the
			// backup is rebuilt only if it is already empty.
			pref_dat.savBackClear();
		}
		if(pref_dat.resBackup().equals("")) {
			boolean bverify_success = true;
			for(String sku : mSyronorInventory.getAllItems()) {
				if(mInventory.hasPurchase(sku)) {
                    if (!Security.verifyPurchase(mPublicKey, mInventory.getPurchase(sku).getOriginalJson(), mInventory.getPurchase(sku).getSignature())) {
                        bverify_success = false;
                        break;
                    }
					if(mSyronorInventory.isConsumable(sku)){
						// A consumable is stored with its point value appended, so SKU "gem100"
						// with point 100 is saved as "gem100=100" along with its formatted
						// purchase time.
						String pointText = "="+mSyronorInventory.getConsumablePoint(mInventory.getPurchase(sku).getSku());
						pref_dat.savBackup(mInventory.getPurchase(sku).getSku()+pointText,long_date(mInventory.getPurchase(sku).getPurchaseTime()),"");
					}else{
						pref_dat.savBackup(mInventory.getPurchase(sku).getSku(),long_date(mInventory.getPurchase(sku).getPurchaseTime()),"");
					}
				}
			}
			if (!bverify_success) {
				errorAct("SYRONOR_SERVER_VERIFICATION_FAILED");
				return;
			}
		}
		if(list.size() > 0) {
			// The flag marks a consumption in progress; on the next onCreate a set flag with a
			// non-empty backup keeps the stored lists instead of clearing them.
			pref_dat.savChackFlag(true);
			mHelper.consumeAsync(list, mConsumeMultiFinishedListener);
		}else{
            billingRequest();
		}
	}
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isFailure()) {
			errorAct(result.getAPI2ErrorMessage());
			return;
		}
		mInventory = inv;
		if( mSKU.indexOf("GET_ITEM_LIST") != -1){
			String ListSKU = "";
			String list[] = mSKU.split(",",0);
			String response="GET_ITEM_LIST:";
			// Builds for example "GET_ITEM_LIST:gem100=0.99,gem500=4.99," with the price text from
			// Play. SKUs without details are left out, and the trailing comma stays.
			for (int i=0; i < list.length; i++) {
				if(i != 0) {
					SkuDetails details = mInventory.getSkuDetails(list[i]);
					if(details != null) {
						ListSKU = details.getPrice();
						response += list[i]+"="+ListSKU+",";
					}
				}
			}
			finish(response);
			return;
		}
		// The server item list is needed to tell consumables from other items and to look up their
		// points, so no network connection ends the request with "NOTACCESS".
		String parameters = "pname="+pac_name;
		String url = ITEMS_URL + parameters;
	    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    if (networkInfo == null || !networkInfo.isConnected()) {
			errorAct("NOTACCESS");
	    }else{
			http = new httpres(mContext, url, false) {
				public void dataLoad(String msg) {
					mSyronorInventory = new SyronorInventory(msg);
					// An empty SyronorInventory means the server reply could not be used, so the raw
					// reply is returned as the error string.
					if(!mSyronorInventory.isEmpty()) {
						consumePurchases();
					}else{
						errorAct(msg);
					}
				}
			};http.execute("start");
	    }
	   }
	};
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	   {
	       if (result.isFailure()) {
	    	   result.getResponse();
	    	   errorAct(result.getAPI2ErrorMessage());
	           return;
	       } 
	       if (!Security.verifyPurchase(mPublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
		       errorAct("SYRONOR_SERVER_VERIFICATION_FAILED");
	           return;
	       }
		   // A SKU missing from the server list returns without calling finish, so the activity
		   // then stays open until the timer ends it.
		   if( mSyronorInventory.isEmpty() || !mSyronorInventory.exists( purchase.getSku() ) ) {
			   return;
		   }
            // A consumable is recorded and flagged before consumeAsync, and the result is reported
            // only after consumption succeeds. A non-consumable is recorded and finished at once.
            if(mSyronorInventory.isConsumable(purchase.getSku())){
				String pointText = "="+mSyronorInventory.getConsumablePoint(purchase.getSku());
                pref_dat.savBackup(purchase.getSku()+pointText,long_date(purchase.getPurchaseTime()),"");
                pref_dat.savChackFlag(true);
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }else{
                pref_dat.savBackup(purchase.getSku(),long_date(purchase.getPurchaseTime()),"");
                result("RESULT");
            }
		}
	};
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		   public void onConsumeFinished(Purchase purchase, IabResult result) {
			   if (result.isSuccess()) {
				    result("RESULT");
				} else {
					errorAct(result.getAPI2ErrorMessage());
				}
		   }
	};
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    // Stays false for an empty results list, so no finish happens here. The first
                    // failed result ends the activity with that result's message.
                    boolean consumersuccess = false;
                    for(IabResult result : results){
                        if(!result.isSuccess()){
                            errorAct(result.getAPI2ErrorMessage());
                            consumersuccess = false;
                            break;
                        }else{
                            consumersuccess = true;
                        }
                    }
                    if(consumersuccess==true){
                        result("RESULT");
                    }
                }
            };
	public void billingRequest() {
		// An empty SKU means nothing is to be bought after the leftovers were consumed, so the
		// call ends with "RESULT".
		if(!mSKU.equals("")) {
			mHelper.launchPurchaseFlow(this, mSKU, RC_REQUEST, mPurchaseFinishedListener);
		} else {
			result("RESULT");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// IabHelper claims the result for RC_REQUEST and passes it to the purchase listener; any
		// other request code falls through to super.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(time_Restriction != null) {
			// sleep(0) delivers the first tick at once and keeps the count reached before the last
			// pause.
			time_Restriction.sleep(0);
		} else {
			errorAct("SUSPENSION");
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(time_Restriction != null) {
			time_Restriction.stop();
		}
	}
	@Override
	protected void onDestroy() {
		// The helper is disposed and the verifier cancelled before super.onDestroy; free() still
		// releases dialogs, the HTTP task and the timer when the activity is destroyed without
		// finish(String).
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		if (mSyronorServerVerifier != null) {
			mSyronorServerVerifier.cancel(true);
			mSyronorServerVerifier = null;
		}
		super.onDestroy();
		free();
		System.gc();
	}
	public void free() {
		if(http != null) {
			http.free_httpres();
			http = null;
		}
		if(load_Dialog != null){
			load_Dialog.dismiss();
			load_Dialog = null;
		}
		if(chack_Dialog != null) {
			chack_Dialog.dismiss();
			chack_Dialog = null;
		}
		if(time_Restriction != null) {
			time_Restriction.stop();
			time_Restriction = null;
		}
	}
	
	public void result(String response) {
		finish(response);
    }
	public void errorAct(String response) {
		finish(response);
	}

	public void finish(String response) {
        // Stopping the timer first keeps a late timeout from calling finish a second time after a
        // result has been sent.
        free();
        sflag = END;
        Intent back_intent = new Intent(getApplicationContext(), SyronorBillingBaseActivity.class);
        back_intent.putExtra("RESPONS", response);
        setResult(Activity.RESULT_OK, back_intent);
        finish();
    }
	
	/**
	 * Ticks once a second while the activity is resumed. On the 31st tick timeOut() is called,
	 * about 31 seconds of foreground time, and the ticks stop. Pausing keeps the count and does
	 * not reset it.
	 */
	public class timer extends Handler {
		int timaCnt = 0;			
		@Override
		public void handleMessage(Message msg) {
			// The first tick comes from onResume's sleep(0) and counts 1. Ticks 1 to 30 each
			// schedule the next, and tick 31 calls timeOut without scheduling another.
			timaCnt++;
			if(timaCnt > 30) {
				timeOut();
				return;
			}
			sleep(1000);
		}
		public void sleep(long delayMills) {
			// Removing the pending tick first keeps at most one tick queued, so repeated onResume
			// calls do not make the count run faster.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
		public void stop() {
			removeMessages(0);
		}
	}
	public void timeOut() {
		// An empty SKU at timeout reports "NOTPAY"; otherwise the purchase did not complete in
		// time and "TIMEOUT" is returned.
		if(mSKU.equals("")) {
			errorAct("NOTPAY");
		} else {
			errorAct("TIMEOUT");
		}
	}
	public void loadDialog(String title, String msg) {
		if(load_Dialog != null){
			load_Dialog.dismiss();
			load_Dialog = null;
		}
		load_Dialog = new ProgressDialog(this);
		load_Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_Dialog.setCancelable(false);
		load_Dialog.setTitle(title);
		load_Dialog.setMessage(msg);
		load_Dialog.show();
	}
	public void loadDialog_stop() {
  		if(load_Dialog != null){
			load_Dialog.dismiss();
			load_Dialog = null;
		}
	 }
	public void chackDialog(String title, String msg) {
		if(chack_Dialog != null) {
			chack_Dialog.dismiss();
			chack_Dialog = null;
		 }
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(title);
		build.setMessage(msg);
		build.setOnKeyListener(new DialogInterface.OnKeyListener() {
	     @Override
		 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		     // Swallowing search and back keeps the dialog open until OK is pressed; okAct does
		     // nothing.
		     if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
			     return true;
			 } else {
		         return false;
			 }
		 }
	   });
		build.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				okAct();
			}
		});
		chack_Dialog = build.create();
		chack_Dialog.show();
	}

    public void okAct() {
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called, so default key handling is skipped: back is reported as
		// unhandled and every other key as handled.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			return false;
		}
		return true;
	}

	/**
	 * Formats a millisecond time as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. One
	 * is added to the month because Calendar months start at 0, so March gives "03".
	 */
	public String long_date(long Ldata) {
		Calendar nowDate = Calendar.getInstance();
		nowDate.setTimeInMillis(Ldata);
		int  now_y	= nowDate.get(Calendar.YEAR);
		int  now_m	= nowDate.get(Calendar.MONTH) +1;
		int  now_d	= nowDate.get(Calendar.DAY_OF_MONTH);
		int  now_h	= nowDate.get(Calendar.HOUR_OF_DAY);
		int  now_mi	= nowDate.get(Calendar.MINUTE);
		int  now_s	= nowDate.get(Calendar.SECOND);
		String nowDat = now_y+"-";
		nowDat += tenCode(now_m) + "-";
		nowDat += tenCode(now_d) +" ";

		nowDat += tenCode(now_h) + ":";
		nowDat += tenCode(now_mi)+ ":";
		nowDat += tenCode(now_s);

		return nowDat;

	}
	public String tenCode(int semod) {
		// Zero-pads single digits: tenCode(7) returns "07", and tenCode(12) returns "12".
		if(semod < 10){
			return "0"+semod;
		}
		return ""+semod;
	}

}
