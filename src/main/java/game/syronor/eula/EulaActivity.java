/*
 * Displays license text in a WebView and, when closed, returns to the activity that launched it.
 * The text comes from the SYRONOR_EULA preferences that syronorEulaClass fills, or else from a
 * bundled asset. onCreate shows only the section marked for the device language. showEula does
 * nothing when no text is found, and both the close button and the back key call close, which
 * restarts the launching activity and finishes this one.
 */
package game.syronor.eula;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EulaActivity extends Activity{

    private static final String KEY = "SYRONOR_EULA";
    private static final String EULA = "EULA_STRING";
    private static final String VER = "EULA_VER";
    private static final String BOOT_ACT = "BOOT_ACT";
    public static Class<? extends Activity> bootActClass;
    
    public static final void showEula(Activity act) {
    	String template = getEulaString(act);
    	// The launcher's class is kept both in this static field and as a ComponentName extra;
    	// close reads only the extra.
    	bootActClass = act.getClass();//EULAが表示された時アクティビティをで起動する時に使う
    	if (!"".equals(template)) {
			Intent intent = new Intent(act, EulaActivity.class);
			intent.putExtra(BOOT_ACT, new ComponentName(act, bootActClass));//プロセスが作り直されても閉じた時に戻れるようにインテントで渡す
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			act.startActivity(intent);
		}
    }
    
    public static final String getEulaVer(Activity act) {
    	return act.getSharedPreferences(KEY, MODE_PRIVATE).getString(VER, ""); 
    }
    
    protected static final String getEulaString(Activity act) {
    	SharedPreferences save = act.getSharedPreferences(KEY, MODE_PRIVATE);
    	String str = save.getString(EULA, "");

        // Saved text wins; assets are read only when none is saved, and any read failure is
        // swallowed, leaving the string empty.
        if (str.equals("")) {
            InputStream in;
            try {
                in = act.getAssets().open("eula.htm");
		        if (in!=null) {
		            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));
			        String data;
			        while( (data=bufferReader.readLine())!=null ) {
			        	str = str+ data+ "\n";
			        }
		            if (in!=null){
		    		    in.close();
		    	    }
		        	bufferReader.close();
                }
            }
            catch (Exception e) {
            }

            // The second asset is tried only when the first yielded nothing. Asset text is
            // returned whole, including its version line, which onCreate's section search passes
            // over.
            if (str.equals("")) {
	            try {
	                in = act.getAssets().open("syronor_eula.htm");
			        if (in!=null) {
			            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));
				        String data;
				        while( (data=bufferReader.readLine())!=null ) {
				        	str = str+ data+ "\n";
				        }
			            if (in!=null){
			    		    in.close();
			    	    }
			        	bufferReader.close();
	                }
	            }
	            catch (Exception e) {
	            }
            }
        }
    	return str;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//ロケールチェック
		String language = Locale.getDefault().toString();
		// Any default locale containing ja, such as ja_JP, selects the Japanese section; every
		// other locale, such as en_US or fr_FR, uses English.
		if(language.indexOf("ja") != -1) language = "ja";
		else language = "en";
		
		//レイアウトセット・ボタン読込み
	    setContentView(getResources().getIdentifier("eula_activity", "layout", getPackageName()));
    	Button button = findViewById(getResources().getIdentifier("eula_bt_close", "id", getPackageName()));
    	//日本語
    	if(language.indexOf("ja") != -1) button.setText("閉じる");
    	button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
    	//WebView読込み
		WebView webview = findViewById(getResources().getIdentifier("eula_webview", "id", getPackageName()));
		String template = getEulaString(this);
		if( template!=null && template!= "") {
			try {
			    ByteArrayInputStream bais = new ByteArrayInputStream(template.getBytes("utf-8"));
			    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(bais, "utf-8"));
			    StringBuffer tmp = new StringBuffer(); 
			    String flg= "eulalang="+language;
			    boolean start = false;
			    String str;
			    // Lines are copied only after the line containing eulalang=<language>, which
			    // itself is not copied, up to and including the first line containing </HTML>; if
			    // the marker is absent the WebView gets an empty page.
			    while((str = bufferReader.readLine())!= null) {
			    	if(start) {
			    		tmp.append(str+"\n");
			    		if (str.indexOf("</HTML>")!=-1) {
			    			break;
			    		}
			    	}
			    	if (str.indexOf(flg)!=-1) {
			    		start = true;
			    	}
			    }
			    final String eula = tmp.toString();
		        // Releases after API 10 take raw HTML with a charset; older ones get URL-encoded
		        // text with each + turned back into a space.
		        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
		    		webview.loadDataWithBaseURL(null, eula, "text/html; charset=utf-8", null,null);
		        } else {
					try {
	                    String webkit_data = URLEncoder.encode(eula, "utf-8").replaceAll("\\+", " ");
	    				webview.loadData(webkit_data, "text/html", "utf-8");
					} catch (UnsupportedEncodingException e) {}
		        }
				bais.close();
			    bufferReader.close();
			} catch (Exception e) {
			    close();
			}
		}
	}

	void close() {
        // The target is the ComponentName extra set in showEula; CLEAR_TOP brings an existing
        // instance of it forward instead of stacking another copy above it.
        Intent intent = new Intent().setComponent(getIntent().getParcelableExtra(BOOT_ACT));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
	}
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		close();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
