/*
 * Runs one HTTP GET or POST as an AsyncTask. The constructor opens the connection with 10-second
 * timeouts and the WebView user agent, and postData_set queues form fields. doInBackground calls
 * dataLoad_start, sends the request, stores the body in returnStr and disconnects. onPostExecute
 * then passes returnStr to dataLoad on the UI thread. Subclasses override dataLoad to receive the
 * result. A body is read only for status codes below 400; otherwise GET yields "" and POST yields
 * "" or "IOException".
 */
package game.syronor.billing.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import game.syronor.billing.HttpUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * The execute parameters are not read, and the Long result is always null. The body travels
 * through returnStr instead.
 */
public class httpres extends AsyncTask<String, Integer, Long> {
	/**
	 * Shared by httpClient_set, getData/postData and httpClient_stop. It is null after stop, so
	 * one instance sends one request.
	 */
	HttpURLConnection httpConn;
	Context context;
	String url;
    boolean postFlag = false;
	public String returnStr;
	
	private static final String TAG = "httpres";
	
	/**
	 * Encoded only by postData. A GET ignores these fields.
	 */
	HashMap<String, String> nameValuePair; //POST送信Nameと値
	
	/**
	 * Creates a WebView through httpClient_set, so it should be constructed on the UI thread, as
	 * Android requires for WebView.
	 */
	public httpres(Context con, String harfurl, boolean post){  // コンストラクタ
    	returnStr ="";
    	
    	//postかどうかセット
    	postFlag = post;

		//コンテキストセット
		context = con;

		//urlセット
		url = harfurl;
    	
    	//HashMap 初期化
		if(nameValuePair==null)
			nameValuePair = new HashMap<String, String>();
    	
    	//ｈｔｔｐクライアントセット
		httpClient_set();
    }

	//POSTデータセット
	public void postData_set(String Name , String value){
		if(nameValuePair==null)
			nameValuePair = new HashMap<String, String>();
		
		// HashMap semantics: setting the same name twice keeps only the last value.
		nameValuePair.put(Name, value);
	}
	
    //開放メソッド
    public void free_httpres(){
    	//自分自身を開放
    	cancel(true);
    }
	
    //非同期処理メソッド
	@Override
	protected Long doInBackground(String... arg0) {
		// ここに定義した処理を実行する
		Log.i(TAG,"doInBackground");
		
		// Empty hook called on the background thread before the request is sent.
		dataLoad_start();
        
		//ＧＥＴかＰＯＳＴか
		returnStr = "";
		if(postFlag)
    		returnStr = postData();
    	else
    		returnStr = getData();
		
		Log.i(TAG,"miss");
        
		//ｈｔｔｐクライアントストップ
		httpClient_stop();
		
		// Ignored; onPostExecute reads returnStr.
		return null;
	}

	//終了後
	@Override
	protected void onPostExecute(Long result) {
		// doInBackgroundの処理後に呼ばれる
		Log.i(TAG,"onPostExecute");
		
		// The task has already finished here, so this cancel does not stop the dataLoad call
		// below.
		free_httpres();
		
		dataLoad(returnStr);
	}
	
	public void httpClient_set(){
		// Drops any earlier connection before opening a new one.
		httpClient_stop();
		try {
			// openConnection sends nothing. Network I/O starts in getData or postData.
			httpConn = (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 10000 ms is 10 seconds, applied to both connect and read.
		int timeOutMillis = 10000;
		httpConn.setConnectTimeout(timeOutMillis);
		httpConn.setReadTimeout(timeOutMillis);
		// Built only to read the platform's default user-agent string.
		WebView web = new WebView(context);
		String userAgent = web.getSettings().getUserAgentString();
		httpConn.setRequestProperty("User-Agent", userAgent);
	}
	public void httpClient_stop(){
		if(httpConn==null)
			return;
		httpConn.disconnect();
		httpConn = null;
	}
	
    public String getData() {
        String resultString="";
        
        try {
        	Log.i(TAG,"getData: try");
            HttpURLConnection connection = httpConn;
            connection.setRequestMethod("GET");
            connection.connect();
            // getResponseCode performs the request if it has not happened yet.
            int ret = connection.getResponseCode();
            // Codes 1xx to 3xx are read. For 4xx and 5xx the method returns "", the same as a
            // network failure.
            if (ret < 400) {
            	Log.i(TAG,"getData: access " + connection.getResponseCode());
                InputStream input = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder strBuff = new StringBuilder();
                String str = null;
                // readLine strips line terminators, so a body of "a\nb" becomes "ab".
                while((str = br.readLine()) != null){
                	strBuff.append(str);
                }
                resultString = strBuff.toString();
                input.close();
            }
        } catch (IOException e) {
        	Log.d(TAG, "error: "+e);
        }
        return resultString;
    }
	
	public String postData(){
	    String ret="";
	    try {
	    	Log.i(TAG,"postData: try");
	        HttpURLConnection connection = httpConn;
	        connection.setRequestMethod("POST");
	        connection.setDoOutput(true);
	        connection.setDoInput(true);

	        // POST変数整形
		    String data = HttpUtil.encodePostParam(nameValuePair);
		    // POST変数文字コードセット
		    byte[] outputInBytes = data.getBytes("UTF-8");
            // POST変数セット
		    DataOutputStream mOutputStream = new DataOutputStream(connection.getOutputStream());
			// getOutputStream already connects, so the connect() call after writing has no further
			// effect.
			mOutputStream.write( outputInBytes );
			mOutputStream.close();
	        connection.connect();

	        // 結果
	        int ret1 = connection.getResponseCode();
	        if(ret1 < 400) {
            	Log.i(TAG,"postData: access " + connection.getResponseCode());
				InputStream input = connection.getInputStream();
	            InputStreamReader isr = new InputStreamReader(input);
	            BufferedReader br = new BufferedReader(isr);
	            StringBuilder strBuff = new StringBuilder();
	            String str = null;
	            while((str = br.readLine()) != null){
                	strBuff.append(str);
                }
                ret = strBuff.toString();
	            input.close();
	        }
	    } catch(IOException e) {
	    	Log.i(TAG,"error: " + e.getMessage());
	        e.printStackTrace();
	        // Unlike getData, a failure returns the literal "IOException" instead of "".
	        ret="IOException";
	    }
	    return ret;
	}
	
	//終了時にオーバーライドするメソッド
	public void dataLoad(String str){
	}
	
	/**
	 * Empty hook run on the background thread at the start of doInBackground.
	 */
	public void dataLoad_start(){
	}
	
}
