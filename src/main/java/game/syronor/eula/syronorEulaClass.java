/*
 * Keeps the license text and its version in the SYRONOR_EULA preferences, which EulaActivity
 * reads. The constructor first loads a bundled asset, whose first line holds the version and the
 * rest the body. It stores that asset when nothing is saved or the saved version is numerically
 * older. It then starts a background request that stores whatever version and body the server
 * returns. Each store also raises EULA_VERUP_FLAG, which EulaUpCheck reports, EulaUpCheckOK clears
 * and EulaUpCheckOKdelete raises again.
 */
package game.syronor.eula;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class syronorEulaClass {

    private static final String KEY = "SYRONOR_EULA";
    private static final String EULA = "EULA_STRING";
    private static final String VER = "EULA_VER";
    private static final String CHECK = "EULA_VERUP_FLAG";
    private static final String EULA_CHACK = "https://www.eula-service.example/eula/get_eula.php?";
    private String pacname = "";
    private String ver = "";
    private SharedPreferences save;
    private Activity activity;
    
    
    public syronorEulaClass(final Activity act) {
    	activity = act;
    	save = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
    	// The string 0 stands for no saved version throughout this class.
    	ver = save.getString(VER, "0");    		
    

		//アクティビティ起動時に、尚かつassetsファイルが存在する場合、うまくバージョンをチェック出来なかった場合は、保存を上書きして表示フラグtrue
		//1行目はバージョン行、2行目以降がEULA本文
		InputStream in = null;
		BufferedReader bufferReader = null;
		String data;
		String str = "";
		String ver_num = "0";
		try {
			in = activity.getAssets().open("eula.htm");
		} catch (Exception e1) {}
		try {
			// syronor_eula.htm is read only when eula.htm cannot be opened, not when it is empty.
			if (in!=null){
	            try {
		            bufferReader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
			        while( (data=bufferReader.readLine())!=null ) {
			        	// While no version has been taken, a line is read as the version line by
			        	// dropping its first eight characters, e.g. eulaver=3 gives 3; later lines
			        	// form the body with line breaks restored.
			        	if (ver_num.equals("0")){
			        		ver_num = data.substring(8);
			        	}else{
				        	str = str+ data+ "\n";
			        	}
			        }
	            }
	            catch (Exception e) {
	            }
			}else{
		        try {
		            in = activity.getAssets().open("syronor_eula.htm");
				        if (in!=null) {
				            bufferReader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
					        while( (data=bufferReader.readLine())!=null ) {
					        	if (ver_num.equals("0")){
					        		ver_num = data.substring(8);
					        	}else{
						        	str = str+ data+ "\n";
					        	}
					        }
			        	}
		            } catch (Exception e) {
		            }
			}
			//保存済みのバージョンが未設定または古い場合は更新
			try {
				// For example, saved 2 and bundled 3 stores the bundle, while saved 3 and bundled
				// 3 changes nothing. With no saved version the bundle is stored regardless, so
				// when no asset could be read, version 0 is stored with an empty body.
				if (ver.equals("0") || (Integer.parseInt(ver)<Integer.parseInt(ver_num))){
					ver = ver_num;
					SharedPreferences.Editor editor = save.edit();
					editor.putString(VER, ver);
					editor.putString(EULA, str);
					editor.putBoolean(CHECK, true);
					editor.commit();
				}
			}catch (NumberFormatException e){
				//バージョンチェックがおかしい場合もダイアログを表示させる
				ver = ver_num;
				SharedPreferences.Editor editor = save.edit();
				editor.putString(VER, "0");
				editor.putString(EULA, str);
				editor.putBoolean(CHECK, true);
				editor.commit();
			}
	        if (in!=null){
			    in.close();
		    }
        	if (bufferReader!=null){
        		bufferReader.close();
	        	bufferReader = null;
        	}
        } catch (Exception e) {
		}
	    
		pacname = act.getPackageName();//パッケージ名を取得
	    //サーバーで最新のEULAをチェック
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Void, Void, String>(){
					protected String doInBackground(Void... params) {
			  			StringBuilder sb = new StringBuilder();
			  	 	     
			  			String strURL;
			  	 	     
			  			// Sends the version known after the asset check, so an upgrade taken from
			  			// the bundle is already reflected in the query.
			  			strURL = EULA_CHACK+"eula_ver="+ver+"&lang=all&pname="+pacname;

			            HttpURLConnection con = null;

			            try {
			            	URL url = new URL(strURL);
			                con = (HttpURLConnection) url.openConnection();
				            con.setUseCaches(false); // キャッシュ禁止

				            // タイムアウト設定
				            con.setConnectTimeout(5000); // 接続時
				            con.setReadTimeout(10000); 	 // 読込時

			                // Only an HTTP 200 reply is read; any other status or any exception
			                // leaves the saved data unchanged.
			                if (con.getResponseCode()==HttpURLConnection.HTTP_OK) {
		                       BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));       
		                       // 解析（1行目はバージョン行）
		                        String line = "";
		                        String eula = "";
		                        while((line = reader.readLine()) != null){
		                        	// The first non-empty line is taken as the version line, so
		                        	// empty lines before it are dropped.
		                        	if (eula.equals("")){
		                        		eula = line;
		                        	}else{
		                        		sb.append(line+"\n");
		                        	}
		                        }
		                        // 解析完了
		                        reader.close();
		                        
		                        //保存する処理
		                        if (!eula.equals("") && eula.indexOf("eulaver=")!=-1 && save!=null) {
		            				//eulaを取得できたので保存して更新フラグを立てる
		                    		SharedPreferences.Editor editor = save.edit();
		                    		// The condition above only requires eulaver= to appear; the
		                    		// server's version is stored as given, without comparing it to
		                    		// the saved one.
		                    		eula = eula.substring(8);
		                    		editor.putString(VER, eula);
		                    		editor.putString(EULA, sb.toString());
		                    		editor.putBoolean(CHECK, true);
		                    		editor.commit();
		                        }
			                } 
			            } catch (ProtocolException pe) {
			            } catch (Exception e){
			            } finally {
			            	// The connection is released on every path, including failures.
			            	if (con != null) con.disconnect();
			        	}
			            
						return null;
					}
					@Override
					protected void onPostExecute(final String str) {

					}
				}.execute(null, null, null);
			}
		});
			
    }



	/**
	 * EULAのバージョンを見る
	 * @return 保存しているEULAのバージョンを取得
	 */
	public String EulaVerCheck() {
    	String numver ="";
    	if (activity!=null){
    		SharedPreferences savedata = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
    		numver = savedata.getString(VER,"0");
    		// An unset or 0 version, or a missing activity, reads as an empty string.
    		if (numver.equals("0")){
    			numver = "";
    		}
    	}
    	return numver;
	}
    
    /***
	 * EULAのナンバーバージョン
	 * @return 保存しているEULAのバージョン（数値化できない場合は0）
	 */
	public int EulaVerCheckNumber() {
    	int ver = 0;
    	String numver = "";
    	if (activity!=null){
     		SharedPreferences savedata = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
    		numver = savedata.getString(VER,"0");
    		if (numver.equals("0")){
    			numver = "";
    		}
    	}
		try {
			// Empty or non-numeric versions leave the result 0, while a saved 5 gives 5.
			ver = Integer.parseInt(numver);
		} catch (NumberFormatException e){}
		return ver;
    }
    
	/**
	 * EULAのアップデートがアクティビティ起動時にあるか判断
	 * @return true->EULAの更新あり, false->更新なし
	 */
	public boolean EulaUpCheck() {
    	boolean flag = false;
    	if (activity!=null){
    		SharedPreferences savedata = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
    		flag = savedata.getBoolean(CHECK,false);
    	}
		return flag;
    }
    
	/**
	 * EULAのアップデートがアクティビティ起動時にあるか判断（起動時に更新確認をokしたときのメソッド）
	 */
    public void EulaUpCheckOK(){
    	if (activity!=null){
    		SharedPreferences savedata = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
    		SharedPreferences.Editor editor = savedata.edit();
    		editor.putBoolean(CHECK, false);
    		editor.commit();    		
    	}
    }
    
    /***
	 * EULAの更新フラグを再度立てる
	 */
    public void EulaUpCheckOKdelete(){
    	if (activity!=null){
    		SharedPreferences savedata = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
    		SharedPreferences.Editor editor = savedata.edit();
    		editor.putBoolean(CHECK, true);
    		editor.commit();    		
    	}
    }
    
}
