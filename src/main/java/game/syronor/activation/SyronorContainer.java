package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Keeps the licence state of this process: which market checks the licence, and whether the
 * check has passed. One container per process.
 */
public class SyronorContainer {

	public enum Market { Android, Syronor, Auto, Disabled, Both, Yahoo, Tstore }

	/**
	 * Created lazily in getInstance and kept for the rest of the process.
	 */
	private static SyronorContainer instance;

	// 認証結果の通知先
	public static SyronorCallback syronorCallback = new SyronorCallback();

	// TstoreActivationが認証結果を書き込む
	public boolean mTstoreCheck = false;

	private Activity activity;
	private Market market;

	/**
	 * synchronized so that two threads asking at the same moment still get the same container.
	 */
	public static synchronized SyronorContainer getInstance() {
		if (instance == null) {
			instance = new SyronorContainer();
		}
		return instance;
	}

	/**
	 * Must run before authorize, which uses both fields; until then market is null and
	 * isAuthorized returns false.
	 */
	public void init(Activity activity, Market market) {
		this.activity = activity;
		this.market = market;
	}

	/**
	 * Disabled has no check; T store gives the result of its ARM check; no other market has a
	 * checker here, so none of them is authorised.
	 */
	public boolean isAuthorized() {
		if (market == Market.Disabled) {
			return true;
		}
		if (market == Market.Tstore) {
			return mTstoreCheck;
		}
		return false;
	}

	public void authorize() {
		if (market == Market.Tstore) {
			activity.startActivity(new Intent(activity, TstoreActivation.class));
		} else {
			syronorCallback.onFailedDialog(activity);
		}
	}

	/**
	 * The dialogs that end a licence check: success leads back to the launcher, which now finds
	 * the container authorised; failure only closes the activity.
	 */
	public static class SyronorCallback {

		public void onSuccessDialog(final Activity activity) {
			new AlertDialog.Builder(activity)
					.setTitle(activity.getText(R.string.ka_success))
					.setMessage(activity.getText(R.string.ka_success_dialog))
					.setCancelable(false)
					.setPositiveButton(activity.getText(R.string.ka_proceed), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Starting the launcher again lets it ask the container a second time,
							// now that the check has passed.
							activity.startActivity(new Intent(activity, SyronorStartActivity.class));
							activity.finish();
						}
					}).show();
		}

		public void onFailedDialog(final Activity activity) {
			new AlertDialog.Builder(activity)
					.setTitle(activity.getText(R.string.ka_failed))
					.setMessage(activity.getText(R.string.ka_failed_message))
					.setCancelable(false)
					.setPositiveButton(activity.getText(R.string.ka_quit_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					}).show();
		}
	}
}
