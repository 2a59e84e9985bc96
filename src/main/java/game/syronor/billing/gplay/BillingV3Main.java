/*
 * BillingMain subclass that works through syronorBillingV3Act. start_Billing, payInfo and a
 * connected getGplayItemList store an item string and launch that activity for a result, with the
 * string as the "SYRONOR_ITEM_ID" extra. pay_result() reads a backup string through savePreData,
 * sums the '='-suffixed values as points and joins the rest as item codes. A zero-point result
 * whose items all appear in dlContent is treated as nothing new. item_Get and notBilling both
 * reset the saved preferences.
 */
package game.syronor.billing.gplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import game.syronor.billing.common.http.httpres;
import game.syronor.billing.gplay.inapp.syronorBillingV3Act;
import game.syronor.billing.gplay.inapp.savePreData;
import game.syronor.billing.gplay.util.SkuDetails;

import java.util.Map;

public class BillingV3Main extends BillingMain{
	static final String TAG = "BillingV3Main";
	private Activity act;
	private String pacName;
	//変数
	private boolean http_flag ;  //http送信用フラグ（送信中だけfalse)
	private String dlContent="";
	private String item="";

	//通信クラス
	private httpres http;
	
	//コンストラクタ
	public BillingV3Main(Activity act,String dlcontent){
		super(act,dlcontent);
		this.act = act;
		http_flag = true;
		this.dlContent=dlcontent;
		
		pacName = this.act.getPackageName();
	}

	@Override
	public void item_Get(int point ,String[] item ,String item_sum,String[] itemCampaign){
		// The arguments are ignored; only the preference flag and backup are reset.
		savePreData spd = new savePreData(act, pacName);
		//プリファレンスの中にチェックフラグを設定する処理
		spd.savChackFlag(false);
		
		//プリファレンスの中の項目を一時的に避けて0にする処理
		spd.savBackClear();
	}


	@Override
	public void notBilling(){
		savePreData spd = new savePreData(act, pacName);
		//プリファレンスの中にチェックフラグを設定する処理
		spd.savChackFlag(false);
		
		//プリファレンスの中の項目を一時的に避けて0にする処理
		spd.savBackClear();
	}
	
	@Override
	public void getGplayItemList(String[] item){
		// For example, ["a","b"] gives "GET_ITEM_LIST,a,b,", with a trailing comma.
		this.item ="GET_ITEM_LIST,";
		for(int i=0;i<item.length;i++){
			this.item =this.item +item[i]+",";
		}
		
		//payinfoかアクティビティか
		ConnectivityManager objCm = (ConnectivityManager) 
			act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo objNi = objCm.getActiveNetworkInfo();
		if(objNi != null && objNi.isConnected()){
			//インターネットに接続されている
			access_Activity();
		}else{
			//ネットワークがない
			 payInfo_error("NOTACCESS");
		}
	}
	
	public void start_Billing(String item){
		this.item =item;
		payInfo();
	}
	
	//payINFOアクセス
	public void payInfo(){
		// Unlike the base class, every payInfo call launches the purchase activity.
		access_Activity();
    }
	//payINFO通信取得データ　pointをint型にして返す
	public int payPoint_re(String point){
	    int payPoint =-1;
	    try {
	      payPoint = Integer.parseInt(point);
	    } catch (NumberFormatException e) {
	    	//エラーを処理
	    	payPoint =-1;
	    }
	    return payPoint;
	}

	@Override
	public void pay_result() {
		int point=0;
		// For example, a backup of "sku1,gold=100,bonus=20" gives point 120 and item1 "sku1". A
		// non-numeric value after '=' adds nothing.
		String backup = new savePreData(act,pacName).resBackup();
		Log.i(TAG, "pay result=" + backup);
		Log.i(TAG, "dlContent=" + dlContent);
		String[] packSyronor = backup.split(",", 0);
		String item1 ="";
		for(int i=0 ; i < packSyronor.length ;i++){

			if(!(packSyronor[i].indexOf("=")==-1)){
				String[] packSyronor2 = packSyronor[i].split("=", 0);
			    String packSyronor1 = packSyronor2[1];
			    try {
			    	point =point+ Integer.parseInt(packSyronor1);
			    } catch (NumberFormatException e) {

			    }
			}else{
				if(item1.equals("")){
					item1 = item1 +packSyronor[i];
				}else{
					item1 = item1+","+packSyronor[i];
				}
			}
		}
		pay_result(point, item1, "");
	}
	
	//取得アイテムが全て既存アイテムに含まれるか
	public boolean dlItemCheck(String itemInfo ,String item){
		// Returns true when item is null or empty, and false when item is non-empty but itemInfo
		// is empty. Otherwise it returns true only if every non-empty code in item appears in
		// itemInfo. For example, with itemInfo "a,b", item "b" gives true and "b,c" gives false.
		boolean chack=true;
		if(!(item== null || item.equals("")) ){
			if(!(itemInfo==null || itemInfo.equals("")) ){
				String[] splitAll = itemInfo.split(",", 0); 
				String[] splitNew = item.split(",", 0); 
				
				for(String newItem:splitNew){
			    	if(!newItem.equals("")){
			    		//チェック
			    		chack =true;
		    			for(String allItem:splitAll){
			    			if(!allItem.equals("")){
			    				if(newItem.equals(allItem)){
			    					chack =true;
			    					break;
			    				}else{
			    					chack =false;
			    				}
			    			}
			    		}
		    			if(chack ==false){
		    				break;
		    			}
			    	}	
			    }
			}else{
				chack =false;
			}
		}
		return chack;
	}
	
	//PAY実行結果
	public void pay_result(int point ,String item ,String itemCampaign){
		Log.i(TAG, "pay result="+ Integer.toString(point)+",item1-"+item+",item2-"+ itemCampaign);
		// A subset check replaces the base class's equality test, and no retry or http_flag cycle
		// is involved.
		if(point == 0 && this.dlItemCheck(dlContent,item) && itemCampaign.equals("")){
			//無処理
			notBilling();
		}else{
			// The latest item list becomes the reference for the next dlItemCheck.
			this.dlContent=item;
			//アイテム登録が発生した場合
			
			//パース
			String[] split = item.split(",", 0);
			String[] campaign = itemCampaign.split(",", 0);
			//保存
			http_flag = true;  //http送信用フラグ（送信可能になってる。)
			item_Get(point, split,item, campaign);
		}
	}
	
	//payINFO通信失敗
	public void payInfo_error(String error){
		http_flag = true;  //http送信用フラグ（送信可能になってる。)
		biillingError(error);
	}
	
	//起動方法の書き換え
	public void access_Activity(){
		Intent intent = new Intent(act.getApplicationContext(), syronorBillingV3Act.class);
	    intent.putExtra("SYRONOR_ITEM_ID",item);
	    // Launched with request code 0.
	    act.startActivityForResult(intent,0);
	    
	}
	
	//PAY失敗・エラー処理
	public void biillingError(String error){
		
	}
	
	public void getGplayItem(Map<String, SkuDetails> skuDetails){
		
	}
}
