/*
 * Checks the store licence through ArmManager and reports the result to the shared
 * SyronorContainer. onStart reads the "AID" metadata value and starts the check under a progress
 * dialog; because this activity is the registered ArmListener, the outcome arrives in onArmResult.
 * That method maps ArmManager's nNetState to success or a failure message, stores the outcome in
 * the container's mTstoreCheck flag and calls the success or failure dialog callback, with
 * failures routed through fin().
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.skt.arm.ArmListener;
import com.skt.arm.ArmLog;
import com.skt.arm.ArmManager;

/**
 * Runs the ARM licence check for the app ID in the manifest and reports the outcome through
 * SyronorContainer.syronorCallback.
 */
public class TstoreActivation extends Activity implements ArmListener {

	private ProgressDialog pDlg;
	private ArmManager arm;
	private String AID;

	@Override
	public void onStart() {

		Log.i("DEBUG", "onStart");

		super.onStart();

		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;

			// Tstoreアプリの認証ID
			AID = bundle.getString("AID");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			this.finish();
		}

		runArmService();
	}

	/**
	 * Shows the progress dialog that onArmResult later dismisses; any exception while starting the
	 * check closes the activity.
	 */
	protected void runArmService() {
		try {
			Log.i("DEBUG", "run");
			pDlg = ProgressDialog.show(this, "Auth", "Authenticate Application");

			arm = null;

			ArmLog.mBLogEnable = false;

			arm = new ArmManager(this);

			// Registering this activity is what makes ArmManager deliver its outcome to
			// onArmResult.
			arm.setArmListener((ArmListener) this);

			// 認証開始
			arm.ARM_Plugin_ExecuteARM(AID);

		} catch (Exception e) {
			Log.i("DEBUG", "run exception!");
			e.printStackTrace();
			this.finish();
		}
	}

	public void onArmResult() {
		Log.i("DEBUG", "onARMResult");
		boolean result = false;
		CharSequence msg = "";
		if (pDlg == null) {
			Log.i("DEBUG", "null!");
		}
		pDlg.dismiss();
		Log.i("DEBUG", "moving on");

		Log.i("DEBUG", "moving 1");
		Log.i("DEBUG", "netState" + Integer.toString(arm.nNetState));
		// Only state 1 counts as licensed; label order does not matter, so state 20 still gets the
		// auth message even though default is listed before it.
		switch (arm.nNetState) {
			case 1:
				result = true;
				break;
			case 3:
				msg = getText(R.string.ka_tstore_no_tstore_error);
				break;
			default:
				msg = getText(R.string.ka_tstore_unknown_error);
				break;
			case 20:
				msg = getText(R.string.ka_tstore_auth_error);
				break;
		}

		Log.i("DEBUG", "moving 2");

		if (result) {
			Log.i("DEBUG", "onARMResult - true");

			SyronorContainer.getInstance().mTstoreCheck = true;

			SyronorContainer.syronorCallback.onSuccessDialog(this);
		} else {
			Log.i("DEBUG", "onARMResult - false");
			// nNetStateが3の場合は2秒待機後に失敗処理を行う
			boolean delay = false;
			// Being offline replaces the message chosen above, whatever the state was.
			if (!isOnline()) {
				msg = getText(R.string.ka_tstore_no_internet_error);
			}
			// For state 3 the failure callback runs 2000 ms after the toast instead of at once.
			if (arm.nNetState == 3) {
				delay = true;
			}
			
			SyronorContainer.getInstance().mTstoreCheck = false;
			
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

			if (delay == true) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						TstoreActivation.this.fin();
					}
				}, 2000);
			} else {
				this.fin();
			}
		}
	}

	/**
	 * Single exit for every failure path, delayed or not.
	 */
	private void fin() {
		SyronorContainer.syronorCallback.onFailedDialog(this);
	}
	
	// ネット状況の確認
	private boolean isOnline() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as online.
			if (info != null && info.isConnectedOrConnecting()) {
				result = true;
			}
		}
		return result;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled as in the start activity: press finishes, release is consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.finish();
				return false;
			} else {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
