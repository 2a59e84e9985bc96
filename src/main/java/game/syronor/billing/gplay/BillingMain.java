/*
 * Base billing controller that holds the last download content and a send flag.
 * pay_result(int,String,String) compares a result with that content and dispatches to the hooks
 * item_Get, notBilling, biillingError and access_Activity, which are empty here for subclasses to
 * fill. payInfo only releases an existing httpres.
 */
package game.syronor.billing.gplay;

import android.app.Activity;

import game.syronor.billing.common.http.httpres;

public class BillingMain {
	
	private Activity act;
	private String pacName;
	
	//変数
	private boolean http_flag ;  //http送信用フラグ（送信中だけfalse)
	private String dlContent="";
	
	//通信クラス
	private httpres http;
	
	//コンストラクタ
	public BillingMain(Activity act,String dlcontent){
		this.act = act;
		http_flag = true;
		this.dlContent=dlcontent;
		
		pacName = this.act.getPackageName();
	}
	
	private String item="";
	//PAY開始
	public void start_Billing(String item){
		this.item =item;
		payInfo();
	}
	
	//payINFOアクセス
	public void payInfo(){
	    if(http!=null){
	    	http.free_httpres();
	    	http = null;
	    }
    }
	//payINFO通信取得データ　pointをint型にして返す
	public int payPoint_re(String point){
	    // For example, "12" gives 12, while "abc" or null gives -1, because parseInt throws
	    // NumberFormatException for both.
	    int payPoint =-1;
	    try {
	      payPoint = Integer.parseInt(point);
	    } catch (NumberFormatException e) {
	    	//エラーを処理
	    	payPoint =-1;
	    }
	    return payPoint;
	}
	
	public void pay_result(){
		
	}
		
	//PAY実行結果
	public void pay_result(int point ,String item ,String itemCampaign){
		
		// A zero-point result equal to the stored content with no campaign means nothing changed.
		// The first such result clears http_flag and calls access_Activity to fetch again. The
		// next one sets the flag back and reports notBilling.
		if(point == 0 && item.equals(dlContent) && itemCampaign.equals("")){
			
			if(http_flag){
				//再取得
				http_flag = false;
				access_Activity();
			}else{
				//無処理
				http_flag = true;  //http送信用フラグ（送信可能になってる。)
				notBilling();
			}
			
		}else{
			// Stored so that an identical later result counts as unchanged.
			this.dlContent=item;
			//アイテム登録が発生した場合
			
			//パース
			String[] split = item.split(",", 0);
			// An empty campaign string splits to a single empty element, not an empty array.
			String[] campaign = itemCampaign.split(",", 0);
			//保存
			http_flag = true;  //http送信用フラグ（送信可能になってる。)
			item_Get(point, split,item, campaign);
		}
	}
	
	//payINFO通信失敗
	public void payInfo_error(String error){
		// Resetting the flag lets a later unchanged result start a new retry cycle.
		http_flag = true;  //http送信用フラグ（送信可能になってる。)
		biillingError(error);
	}
	
	public void access_Activity(){
	}	
	//PAY失敗・エラー処理
	public void biillingError(String error){
		
	
	}

	//PAY失敗・エラー処理
	public void notBilling(){
		
		
	}
	
	//itemが取得できたら
	public void item_Get(int point ,String[] item ,String item_sum,String[] itemCampaign){
		
		
	}
	public void getGplayItemList(){
		
	}
	public void getGplayItemList(String[] item){
		
	}
}
