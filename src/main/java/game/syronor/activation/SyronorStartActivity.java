/*
 * Routes app start-up through a purchase check and then a server version check before opening the
 * activity class named in the manifest metadata. onStart picks a SyronorContainer market mode from
 * the "authCode" metadata and, when the container reports the app already authorized, calls
 * app_version_check. That method gathers version name, version code, OS release and package name,
 * posts them on a background task and keeps the one-string reply in a field. A reply of "SAME", a
 * blank reply or any failure opens the target activity; a reply starting with "T" or "F" shows a
 * required or optional update dialog instead.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import game.syronor.activation.SyronorContainer.Market;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

//　Kemco認証後開くActivity
public class SyronorStartActivity extends Activity {
	/**
	 * Kept so inner listeners can pass the activity itself as an Intent context.
	 */
	private final SyronorStartActivity myInstance = this;
	/**
	 * Set to this in onStart; the version check and its callbacks use it for package lookups,
	 * dialogs and finish().
	 */
	private Activity me;
	private SyronorContainer kContainer;
	/**
	 * Fully qualified class name of the activity to open, read from the "PlayMainActivity"
	 * metadata entry.
	 */
	private String startAct = "";

	// アプリバージョンチェック用
	private String versionName;
	private int versionCode;
	private String pacname;
	private String osVersion;
	private boolean optionRteurn;
	/**
	 * Progress marker for the version check: 0 before it starts, 1 while it runs, 2 once the
	 * target activity is about to be launched.
	 */
	private int appVersionCheck;

	@Override
	public void onStart() {

		super.onStart();

		// 未捕捉の例外はそれまでの既定のハンドラへ渡します
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Wraps the previous default handler so uncaught exceptions still reach it; if none was
		// set, the wrapper does nothing with them.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
			}
		});

		Log.d("Activation", "SyronorStartActivity");

		me = this;

		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A missing metadata bundle or a missing "authCode" entry makes a later call throw,
			// which the catch below turns into finish().
			Bundle bundle = applicationInfo.metaData;

			// 開くActivityの取得
			startAct = bundle.getString("PlayMainActivity");
			// 認証方式の取得
			String marketCode = bundle.getString("authCode");

			// Stays null for any authCode other than the seven names below, in which case onStart
			// does nothing further and the activity stays open.
			Market market = null;

			if (marketCode.equals("Android")) {

				market = Market.Android;

				Log.d("marketCode", "Market.Android");
			} else if (marketCode.equals("Syronor")) {

				market = Market.Syronor;

				Log.d("marketCode", "Market.Syronor");
			} else if (marketCode.equals("Auto")) {

				market = Market.Auto;

				Log.d("marketCode", "Market.Auto");
			} else if (marketCode.equals("Disabled")) {

				market = Market.Disabled;

				Log.d("marketCode", "Market.Disabled");
			} else if (marketCode.equals("Both")) {

				market = Market.Both;

				Log.d("marketCode", "Market.Both");
			} else if (marketCode.equals("Yahoo")) {

				market = Market.Yahoo;

				Log.d("marketCode", "Market.Yahoo");
			} else if (marketCode.equals("Tstore")) {

				market = Market.Tstore;

				Log.d("marketCode", "Market.Tstore");
			}

			if (market != null) {
				//SyronorContainerの取得、初期化
				kContainer = SyronorContainer.getInstance();

				// init has to run before isAuthorized and authorize, since both act on the same
				// singleton container.
				kContainer.init(myInstance, market);

				// 購入認証済みか確認
				if (!kContainer.isAuthorized()) {
					// 認証開始
					kContainer.authorize();
				} else {
					optionRteurn = true;
					appVersionCheck = 0;

					// appVersionCheck was just set to 0, so this branch is always taken when the
					// app is already authorized.
					if (appVersionCheck == 0) {
						// アプリバージョンチェック
						app_version_check();
					}

				}
			}
		} catch (Exception e) {
			// Any failure here, including a missing metadata entry, closes the activity without
			// opening the target.
			e.printStackTrace();
			me.finish();
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// The Back key finishes the activity on press and consumes the matching release; other
		// keys get the default handling.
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

	/**
	 * PauseSystem
	 */
	@Override
	protected void onPause() {
		// Finishes whenever the activity leaves the foreground, so launching the target activity
		// or the download page also ends this one.
		this.finish();
		super.onPause();
	}

	// アプリバージョンチェックを行う場合
	private void app_version_check() {

		appVersionCheck = 1;

		// Starts true and is cleared only once the manifest metadata has been read, so a missing
		// package entry counts as an error.
		boolean error = true;

		PackageManager packageManager = getPackageManager();

		// アプリパッケージ名を取得(マルチパッケージ対応用)
		pacname = me.getPackageName();
		
		try {
			// アプリ本体のInfoを取得
			PackageInfo packageInfo;

			try {
				PackageManager pacManager = me.getPackageManager();
				ApplicationInfo appInfo = pacManager.getApplicationInfo(me.getPackageName(),
						PackageManager.GET_META_DATA);
				String package_identifier = appInfo.metaData.getString("multi_package_identifier");
				
				if (package_identifier != null) {
					// Appends the "multi_package_identifier" metadata value, so package "a.b" with
					// identifier "x" is reported as "a.bx".
					pacname = me.getPackageName() + package_identifier;
				}

				error = false;
			} catch (PackageManager.NameNotFoundException e) {

			}
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

			// バージョン名
			versionName = packageInfo.versionName;

			// バージョンコード
			versionCode = packageInfo.versionCode;

			// OSバージョン
			osVersion = Build.VERSION.RELEASE;

		} catch (Exception e) {
			// Also reached when the metadata bundle is null, since getString on it throws.
			error = true;
		}

		/**
		 * アプリ情報が取得できずにエラー
		 */
		if (error == true) {
			// 情報取得エラーの場合
			appVersionCheck = 2;
			
			// Without app info the server check is skipped; the named class is loaded without
			// running its static initializer and opened directly, and a null or unknown name
			// finishes the activity.
			try {
				/**
				 * サブクラスのクラスオブジェクトを取得
				 */
				Class c = Class.forName(startAct, false, me.getClassLoader());

				/**
				 * サブクラス(認証後起動アクティビティ)を実行
				 */
				startActivity(new Intent(myInstance, c));
			} catch (Exception e) {
				e.printStackTrace();
				me.finish();
			}
			return;
		}

		// バージョンチェックを非同期で行う
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AsyncTask<Void, Void, String>() {

					String message;

					// The result travels in the message field; the returned empty string is not
					// used by onPostExecute.
					protected String doInBackground(Void... params) {
						HttpURLConnection con = null;
						try {
							URL url = new URL("https://www.publisher.example/smartphone_app_management/ver_check.php");
							con = (HttpURLConnection) url.openConnection();

							//　リクエスト設定
							con.setRequestMethod("POST");
							con.setUseCaches(false);
							con.setDoOutput(true);
							con.setDoInput(true);
							// An unreachable or slow server ends in a timeout exception after 5 or
							// 10 seconds, which the catch below turns into "ERROR".
							con.setConnectTimeout(5000);
							con.setReadTimeout(10000);

							//　送信データ作成
							String str = "";
							// Values are concatenated as they are, giving a body such as
							// "current_version=1.2&current_versioncode=12&os_version=9&package_name=a.bx".
							str += "current_version=" + versionName;
							str += "&current_versioncode=" + Integer.toString(versionCode);
							str += "&os_version=" + osVersion;
							str += "&package_name=" + pacname;

							// 送信
							PrintWriter out = new PrintWriter(con.getOutputStream());
							out.print(str);
							out.close();

							// データ受信
							con.connect();

							// 受信ステータス確認
							int state = con.getResponseCode();

							// 受信が確認できた場合
							if (state == HttpURLConnection.HTTP_OK) {
								// 受信データの取得
								BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF8"));

								String tmp = null;
								StringBuffer sb = new StringBuffer();

								while ((tmp = in.readLine()) != null) {
									// Lines are rejoined with newlines and then trimmed, so a
									// reply of "SAME\n" becomes "SAME".
									sb.append(tmp + "\n");
								}

								// 受信したデータを閉じる
								in.close();

								// 受信データ全体（末尾の改行を除く）
								message = sb.toString().trim();
							} else {
								// 受信が確認できなかった場合
								message = "ERROR";
							}

							// Normalises a blank reply to "ERROR" so onPostExecute only has to
							// tell "SAME", "ERROR" and update replies apart.
							if (message == null) {
								message = "ERROR";
							} else if (message.equals("")) {
								message = "ERROR";
							}

						} catch (Exception e) {
							message = "ERROR";
						} finally {
							if (con != null) con.disconnect();
						}
						return "";
					}

					protected void onPostExecute(String result) {
						// Runs on the UI thread after doInBackground and branches on message, not
						// on result.
						Log.d("onPostExecute", message);

						// An unchanged version and any failed check both let the player continue
						// into the target activity.
						if (message.equals("SAME") || message.equals("ERROR") || message.equals("")) {
							// バージョンが同じだった場合とエラーの場合
							appVersionCheck = 2;

							try {
								/**
								 * サブクラスのクラスオブジェクトを取得
								 */
								Class c = Class.forName(startAct, false, me.getClassLoader());

								/**
								 * サブクラス(認証後起動アクティビティ)を実行
								 */
								Intent intent = new Intent(myInstance, c);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
								me.finish();
							}
							return;
						}

						me.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								AlertDialog.Builder builder = new AlertDialog.Builder(me);
								builder.setTitle("アプリ更新");

								// アプリの更新が検出されて上で必須だった場合
								if (message.substring(0, 1).equals("T")) {
									builder.setMessage("本アプリは新しいバージョンが公開されています。プレイを続行するには最新版をインストールしてください。");
									builder.setPositiveButton("ダウンロードする", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// cancel() also fires the cancel listener set below,
											// which finishes this activity as well.
											dialog.cancel();
											// ダウンロード画面へ移動する
											Uri uri = Uri.parse(message.substring(1));
											Intent i = new Intent(Intent.ACTION_VIEW, uri);
											try {
												// A failure to open the address, such as no app
												// handling it, is ignored.
												me.startActivity(i);
											} catch (Exception e) {

											}

											return;
										}
									});
								} else if (message.substring(0, 1).equals("F")) {
									// 任意の場合
									builder.setMessage("本アプリは新しいバージョンが公開されています。最新版をダウンロードしますか？");
									builder.setPositiveButton("する", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											// ダウンロード画面へ移動する
											Uri uri = Uri.parse(message.substring(1));
											Intent i = new Intent(Intent.ACTION_VIEW, uri);
											try {
												me.startActivity(i);
											} catch (Exception e) {

											}

											return;
										}
									});
									// Skipping the update opens the target activity the same way
									// as a "SAME" reply.
									builder.setNegativeButton("しない", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// 更新しない場合はそのまま起動
											appVersionCheck = 2;

											try {
												/**
												 * サブクラスのクラスオブジェクトを取得
												 */
												Class c = Class.forName(startAct, false, me.getClassLoader());

												/**
												 * サブクラス(認証後起動アクティビティ)を実行
												 */
												Intent intent = new Intent(myInstance, c);
												startActivity(intent);
											} catch (Exception e) {
												e.printStackTrace();
												me.finish();
											}
										}
									});
								}
								// Cancelling the dialog, including through cancel() in a download
								// button, closes the activity without opening the target.
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										me.finish();
									}

								});
								builder.create().show();

							}
						});

					}
				}.execute(null, null, null);
			}
		});
	}

}
