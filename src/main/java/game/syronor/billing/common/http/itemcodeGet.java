/*
 * Fetches the app's purchasable item list with a GET request that carries the package name as
 * "pname". It parses comma-separated "name=price=point" records and reports them through abstract
 * callbacks. With no active network it calls itemListError("NOTACCESS"), an empty reply gives
 * "ACCESSERROR", and the exact reply "ERR" is passed on as the error. On success itemList gets
 * every record, then itemPointList gets only records with a positive point value.
 */
package game.syronor.billing.common.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class itemcodeGet {
	//処理終了時
	@SuppressWarnings("rawtypes")
	public abstract void itemList(int item_count,String[] item_name,int[] item_price,int[] item_point);
    @SuppressWarnings("rawtypes")
	public abstract void itemPointList(int item_count,String[] item_name,int[] item_price,int[] item_point);
	public abstract void itemListError(String error);
	
	//アイテムリスト取得先URL
	private static final String ITEM_LIST_URL = "https://api.vendor.example/app/item/getitemlist.php?";
	private Activity act;
	private String pacname;
	private httpres http;
	
	public itemcodeGet(Activity activity){ //コンストラクタ
		act = activity;
		pacname = act.getPackageName();
	}
	 
	//取得を開始するメソッド
	@SuppressWarnings("rawtypes")
	public void listGet_start(){
		
		//アイテムリストアクセスURL
		String contentURL = ITEM_LIST_URL+ "pname="+ pacname;

		//ネットワークチェック
		ConnectivityManager objCm = (ConnectivityManager)
				act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo objNi = objCm.getActiveNetworkInfo();
		if(objNi != null && objNi.isConnected()){
			//インターネットに接続されている
			http = new httpres(act,contentURL,false){
		    	@Override
				public void dataLoad(String str){
		    		
					//ここにデータロード完了時の処理を記述する
					if(str != null && !str.equals("")){
					    // Only the exact reply "ERR" counts as an error. Any other non-empty text
					    // is parsed.
					    if((str.equals("ERR"))&&(!str.equals("="))){
					    	itemListError(str);
					    }else{
					    	//ここにパースしたデータを処理を記述する
							 //アイテムリストをパースする
					    	String[] split = str.split(",", 0);  //','区切り
					    	// split with limit 0 drops trailing empty fields, so
					    	// "a=120=10,b=240=0," gives two records.
					    	item_chack(split);
					    }
					}else{
						//アイテムアプローブエラー
						itemListError("ACCESSERROR");
					}
				}
		    };
		    // httpres ignores the "start" argument.
		    http.execute("start");
		}else{
			//ネットワークがない
			itemListError("NOTACCESS");
		}
	}
	
	//アイテムリストパース
	@SuppressWarnings("rawtypes")
	private void item_chack(String[] str){
		// These arrays are indexed by record position. A record without exactly three
		// '='-separated fields leaves a null name and zeros in its slot, and it still counts in
		// str.length.
		String[] item_name = new String[str.length];
		int[] item_price  = new int[str.length];
		int[] item_point  = new int[str.length];
		// Packed arrays: only the first point_number slots are filled. For example,
		// "a=120=10,b=240=0" gives itemList(2,[a,b],[120,240],[10,0]) and
		// itemPointList(1,[a,null],[120,0],[10,0]).
		String[] item_name_point = new String[str.length]; 
		int[] item_price_point  = new int[str.length]; 
		int[] item_point_point  = new int[str.length];
		int point_number = 0;
		for(int i=0;i<str.length;i++){
			String[] split2 = str[i].split("=", 0);  //'='区切り
			if(split2.length==3){
				// A non-numeric price or point throws NumberFormatException out of dataLoad.
				if(Integer.parseInt(split2[2])>0){
					item_name_point[point_number] = split2[0];
					item_price_point[point_number] = Integer.parseInt(split2[1]);
					item_point_point[point_number] = Integer.parseInt(split2[2]);
					point_number++;
				}
				item_name[i]  = split2[0];
				item_price[i] = Integer.parseInt(split2[1]);
				item_point[i] = Integer.parseInt(split2[2]);
				
			}
		}
		itemList(str.length,item_name,item_price,item_point);
		itemPointList(point_number,item_name_point,item_price_point,item_point_point);
    }
}
