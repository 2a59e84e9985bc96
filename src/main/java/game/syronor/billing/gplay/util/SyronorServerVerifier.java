/*
 * Sends purchase data to a server on a background thread and reports whether the server accepted
 * it. The constructor stores the key, data and signature, and doInBackground ignores its
 * parameters. It turns verifyPurchase's boolean into 1 for accepted and 0 otherwise.
 */
package game.syronor.billing.gplay.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import game.syronor.billing.HttpUtil;
import game.syronor.billing.SyronorBilling;

import java.util.HashMap;

public class SyronorServerVerifier extends AsyncTask<String, Integer, Long>{
	
	static final String TAG = "SyronorServerVerifier";
	Context mContext;
	String mPublicKey;
	String mData;
	String mSignature;
	
	public SyronorServerVerifier(Context context, String pk, String data, String sig){
		mContext = context;
		mPublicKey = pk;
		mData = data;
		mSignature = sig;
	}
	
	private boolean verifyPurchase(){

		String dataword = mData;
		Log.d(TAG, dataword);
		// The double-brace block fills the request parameters in an anonymous HashMap initializer,
		// adding the current point balances and the combined purchase id; the purchase counts as
		// verified only when the response body is exactly OK.
		return HttpUtil.query("GET", "", null, new HashMap<String, String>() {{
  			put("pk", mPublicKey);
  			put("data", mData);
  			put("sig", mSignature);
  			put("uuid", getPurchaseID(mContext));
  			put("point", ""+new SyronorBilling(mContext).getPoint()); //現在のポイントをいれる
  			put("monthlypoint", ""+SyronorBilling.getMonthlyPoint(mContext)); //現在のポイント(月額)をいれる
  		}}, null).body.equals("OK");
	}

	/**
	 * Joins three ids from three preference files in a fixed order; an absent value contributes an
	 * empty string, so with only the second stored the result is that value alone.
	 */
	public static String getPurchaseID(Context context){
		SharedPreferences callbackPreferences = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		String muid = callbackPreferences.getString("SYRONOR_ID", "");
    	callbackPreferences = context.getSharedPreferences("PAYLIB_KEY", Context.MODE_PRIVATE);
    	String guuid = callbackPreferences.getString("UUID_KEY", "");
    	callbackPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    	String kuuid = callbackPreferences.getString("SYRONOR_UUID", "");

		return muid + guuid + kuuid;
	}
	
	@Override
	protected Long doInBackground(String... params) {
        return verifyPurchase()?1L:0L;
	}

    
}
