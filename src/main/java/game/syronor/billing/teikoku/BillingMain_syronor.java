/*
 * Asks a server for the user's remaining points and download and item lists, then routes the
 * parsed answer to overridable hooks or opens a store page in the browser. start_Billing records
 * the item code and calls payInfo, whose response handler calls pay_result or payInfo_error.
 * Subclasses receive results by overriding item_Get, notBilling and biillingError, which do
 * nothing here. http_flag carries state between calls, so a repeated zero-point result alternates
 * between opening the browser and calling notBilling.
 */
package game.syronor.billing.teikoku;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import game.syronor.billing.common.http.httpres;

public class BillingMain_syronor {
	private Activity act;
	private httpres http;
	private String pacName,item,uid,dlContent;
	public boolean http_flag;
	
	//コンストラクタ　インスタンス生成時に実行
	public BillingMain_syronor(Activity parent,String DataControlString,String u_id){
		act = parent;
		http_flag = true;
		dlContent = DataControlString;
		uid = u_id;
		pacName = act.getPackageName();//パッケージ名を取得

	}
    //ポイント購入を開始する場合の処理 
	public void start_Billing(String Item){
		item = Item;

    	payInfo();
	}
	
	public void payInfo(){
		//残ポイント問い合わせ＆ダウンロードコンテンツチェック
		if (http!=null){
			http.free_httpres();
			http = null;
		}
		String URL = "https://android.store-service.example/app/item/paymentcheck.php?pname=" + pacName + "&u_id=" + uid;
		ConnectivityManager manager = (ConnectivityManager)act.getSystemService(Activity.CONNECTIVITY_SERVICE); 
        NetworkInfo ni = manager.getActiveNetworkInfo();
        // Without an active connection no request is made and the error hook receives NOTACCESS.
        if(ni != null && ni.isConnected()){
        	http = new httpres(act,URL,false){
        		public void dataLoad(String str){
        			int payPoint = 0;
        			// The reply is colon-separated: points, then an optional field containing
        			// DATAOK1 (download contents) or DATAOK2 (item list), and a third field
        			// checked for DATAOK2 only after DATAOK1. For example, 120:DATAOK1,a:DATAOK2,x
        			// gives 120, DATAOK1,a and DATAOK2,x, and fields past the third are ignored.
        			String strAry[] = str.split(":", 0);
        			boolean ok = true;
        			String dl_contents = "";
        			String item_list = "";
            		String val_str = strAry[0];
            		int data_length = strAry.length;
            		payPoint = payPoint_re(val_str);
            		// A non-numeric first field sends the whole reply to the error hook and
            		// nothing more is parsed.
            		if (payPoint==-1){
            			ok = false;//エラー
            			payInfo_error(str);
            		}else{
                		if (data_length>1){
                			String str_array1 = strAry[1];	
                			if (str_array1.indexOf("DATAOK1")!=-1){
                				dl_contents = str_array1;
                				if (data_length>2){
                        			String str_array2 = strAry[2];
                        			if (str_array2.indexOf("DATAOK2")!=-1){
                            			item_list = str_array2;
                        			}else{
                        				//エラー
                        				ok = false;
                        				payInfo_error(str);
                        			}
                				}
                			}else if (str_array1.indexOf("DATAOK2")!=-1){
                				item_list = str_array1;
                			}else{
                				//エラー
                				ok = false;
                				payInfo_error(str);
                			}
                		}
            		}
            		if (ok){
            			//残ポイント問い合わせ成功
            			pay_result(payPoint,dl_contents,item_list);
            		}
        		}
        	};
        	http.execute("start");
        }else{
        	payInfo_error("NOTACCESS");
        }
	}
	//ポイント変換
	public int payPoint_re(String re_ponit){
		int PayPoint = 0;
		try{
			PayPoint = Integer.parseInt(re_ponit);
		}catch(NumberFormatException e){
			// Because -1 marks a parse failure, a literal -1 from the server is also handled as an
			// error.
			PayPoint = -1;//入力ミス
		}
		return PayPoint;
	}

	
	//ポイント問い合わせ正常終了
	public void pay_result(int payPoint,String dl_contents,String item_list){
		// This branch needs zero points, download contents equal to the string given to the
		// constructor, and an empty item list; item must already have been set by start_Billing.
		if (payPoint == 0 && dl_contents.equals(dlContent) && item_list.equals("")){
			if (http_flag && !item.equals("")){
				//商品画面にﾌﾞﾗｳｻﾞで遷移させる
				//ポイント残なしでポイント購入をクリック→購入画面に飛ばしてしまう部分の処理
				http_flag = false;
				syronorBrowser();

			}else{
	    		//ポイントがないと購入する商品がない場合の処理
	    		http_flag = true;
	    		notBilling();
			}
		}else{
	    	// Splitting keeps the marker token, so DATAOK1,a,b becomes DATAOK1, a and b, and an
	    	// empty list becomes one empty string.
	    	String itemstr_list[] = item_list.split(",", 0);
			String dat_list[] = dl_contents.split(",", 0);
			http_flag = true;
			item_Get(payPoint,dat_list,dl_contents,itemstr_list);
		}
	}
	
	//good - Overrideされるのでここは使用OK
	public void item_Get(int ponit,String dataList[],String DL,String ItemList[]){
		
	}
	//good - Overrideされるのでここは使用OK
	public void notBilling(){
	}
	//good - Overrideされるのでここは使用OK
	public void biillingError(String Error){
		
	}
	
	//ポイント問い合わせ新時のエラー処理
	public void payInfo_error(String Error){
		// Every error path in this class reaches the overridable biillingError through here.
		biillingError(Error);
	}
	//ＨＰの商品一覧画面に飛ばす
	private void syronorBrowser(){
		// Opens the store page for the current item code, package name and user id with a view
		// intent.
		String Url = "http://android.store-service.example/app/item/store.php?item_code="+item+"&pname="+pacName+"&u_id="+uid;
		Log.i("syronorBrowser", Url);
		Uri uri = Uri.parse(Url);
		Intent i = new Intent(Intent.ACTION_VIEW,uri);
		act.startActivity(i);
	}
}
