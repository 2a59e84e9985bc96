/*
 * Runs one in-app purchase as a full-screen activity and hands a single result string back to its
 * caller. A state field moves through START, INAPP, PAYINFO and END: nextAct starts the step for
 * the current state, and returnHttp reacts to each server reply, then calls nextAct again. START
 * fetches a device id by GET, INAPP asks syronorBillingService to check or start a purchase, and
 * PAYINFO posts a stored purchase record. A Handler timer started in onResume polls the service
 * once a second for that record and gives up after about thirty seconds. The billing callbacks are
 * registered in onCreate and onStart and removed in onStop, and every exit passes through
 * finish(String), which frees the HTTP task, dialogs, timer and service binding.
 */
package game.syronor.billing.gplay.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import game.syronor.billing.SyronorBilling;
import game.syronor.billing.SyronorBillingBaseActivity;
import game.syronor.billing.R;
import game.syronor.billing.common.http.httpres;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class syronorBillingAct extends Activity {

    static final private String UID_URL = "";              //uid要求用

    /**
     * access_info is the only code here that sends to this address.
     */
    static final private String POST_URL = "";              //購入結果確認用

    static final private String CHECK_URL = "";             //リストア用

    /******************************************
     * service api	begin
     ******************************************/
    private syronorBillingService syronor_Service;              //課金用セービス
    private syronorCallback syronor_call;                       //課金用コールバック

    /**
     * Set by onPause or by the restore branch of MarketBillingSupported; until then lastChack
     * ignores every answer.
     */
    private boolean startFlag;                              //lastChack処理許可フラグ

    /*********************************************
     * service api	end
     *********************************************/


    /*********************************************
     * inapp server api	begin
     *********************************************/
    static final private int START = 0;                     //httpアクセス用フラグ
    /**
     * sflag states: START requests a uuid, INAPP runs the billing check, PAYINFO posts a stored
     * result, and END makes nextAct do nothing.
     */
    static final private int INAPP = 1;                     //httpアクセス用フラグ
    static final private int PAYINFO = 2;                   //httpアクセス用フラグ
    static final private int END = 3;                       //httpアクセス用フラグ

    /**
     * At most one request is held: both access methods free any previous httpres before creating a
     * new one.
     */
    private httpres http;                                   //httpアクセス用

    /**
     * Holds a 32-byte id from the server, saved in the service so it survives restarts, and sent
     * as u_id with every result post.
     */
    private String uuid;                                    //UUID格納用 最重要

    private int sflag = START;                              //httpアクセス用フラグ

    /**
     * Comes from the SYRONOR_ITEM_ID extra; an empty id sends MarketBillingSupported down the
     * restore path and makes timeOut report NOTPAY.
     */
    String item_name;                                       //商品ID取得用

    String pac_name;                                        //パッケージ名

    String dev_name;                                        //端末名

    /******************************************
     * inapp server api	end
     ******************************************/


    /*********************************************
     * dialog api	begin
     *********************************************/

    ProgressDialog load_Dialog;                                // ロード画面

    /**
     * Built by chackDialog, which overrides the search and back keys so they cannot close it.
     */
    AlertDialog chack_Dialog;                                // チェック画面

    /**************************************
     * dialog		end
     **************************************/


    /************************************
     * 復元タイマー
     ************************************/

    public timer time_Restriction;                            //購入時　制限時間

    /**
     * Reads the item id, builds the service and callback objects, and sets sflag from what the
     * service has stored: no uuid gives START, a uuid without backup data gives INAPP, and a uuid
     * with backup data gives PAYINFO.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.i("syronorInapp", "onCreate");
        super.onCreate(savedInstanceState);
        // With no orientation requested, the system default is kept.
        if (SyronorBilling.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(SyronorBilling.getOrientation()); // 画面回転無効
        }
        /*******************************
         * 初期値設定
         *******************************/
        sflag = START;

        startFlag = false;                    //true=onPauseを通過した。
        // The no-title feature is requested before setContentView, because Android rejects window
        // features requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバー設定
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); // フラグクリア
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // ステータスバーを表示しない
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(R.layout.billing);

        Intent intent = getIntent(); // インテント情報を取得
        item_name = intent.getStringExtra("SYRONOR_ITEM_ID");

        pac_name = getPackageName();

        String dev_name_temp;                      //一時的な格納場所

        // The model name goes into a GET query string, so it is URL-encoded: a model "AB 12"
        // becomes "AB+12". If encoding fails, an empty name is sent.
        try {
            // デバイス名取得
            // URLエンコード
            dev_name_temp = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("error", "" + e);
            dev_name_temp = "";
        }
        dev_name = dev_name_temp;

        /*************************************************************************************
         * インアップサービスAPIクラス定義。
         ************************************************************************************/

        syronor_Service = new syronorBillingService();              // 課金用API通信クラス
        // The service needs this activity as its context before any of its service_ calls below.
        syronor_Service.setContext(this);
        /*********************************************************************
         * 課金API用の非同期の戻り値を受けるコールバッククラス定義
         ********************************************************************/

        syronor_call = new syronorCallback();                        //課金用コールバック

        // The timer is only created here; onResume sends its first tick.
        time_Restriction = new timer();                        //購入時　制限時間

        /**********************************************************************
         * API用コールバックの登録
         **********************************************************************/

        PurchaseController.regist(syronor_call);

        /*********************************************************************
         *復元用のUUID確認
         **********************************************************************/

        uuid = syronor_Service.service_resUuid();

        Log.i("syronorInapp", uuid);

        // With no stored uuid, a new one must be requested before anything else.
        if (uuid.equals("") == true || uuid == null) {
            Log.i("syronorInapp", "not_uuid");
            sflag = START;
        } else {

            //サービス経由の復元データ登録
            String temp = syronor_Service.service_resBackup();

            // Backup data left by an earlier purchase means the purchase is already made and only
            // the result post is pending.
            if (temp.equals("") == true || temp == null) {
                //復元データ未取得 = inappの可能性あり
                sflag = INAPP;
            } else {
                //復元データ取得 =payinfoの可能性あり
                sflag = PAYINFO;
            }
        }


        /** ****************************************
         * 基盤アクセス　フラグ分け
         * START：uuid取得
         * INAPP：購入チェック
         * PAYINFO：購入結果送信
         */
        nextAct();

    }

    /**
     * Registration is repeated here because onStop removes it; between onStop and the next
     * onStart, no billing callbacks reach this activity.
     */
    @Override
    protected void onStart() {
        Log.i("syronorInapp", "onStart");
        super.onStart();
        //コールバック登録
        PurchaseController.regist(syronor_call);
    }


    protected void onResume() {
        Log.i("syronorInapp", "onResume");
        super.onResume();
        // sleep(0) queues an immediate tick, so polling restarts at once after every pause. Once
        // free() has cleared the timer, the activity ends with SUSPENSION.
        if (time_Restriction != null) time_Restriction.sleep(0);
        else
            errorAct("SUSPENSION");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        Log.i("syronorInapp", "onPause");
        // The purchase screen covering this activity causes this pause, so lastChack results are
        // only acted on after it has appeared.
        startFlag = true;
        super.onPause();
        // Polling is halted while paused, but the tick count is kept, so the thirty-second limit
        // counts only time spent resumed.
        if (time_Restriction != null) time_Restriction.stop();
    }

    @Override
    protected void onStop() {
        Log.i("syronorInapp", "onStop");
        // Callbacks are removed after super.onStop so that none arrive while the activity is
        // hidden.
        super.onStop();
        //コールバック解除

        PurchaseController.unregist(syronor_call);

    }

    protected void onDestroy() {
        Log.i("syronorInapp", "onDestroy");
        super.onDestroy();
        // free() may already have run from finish(String); the dialog, HTTP and timer fields were
        // nulled then, so those parts are skipped here.
        free();
        System.gc();
    }

    /***************************************************************************************
     * 終了時の解放処理。
     ***************************************************************************************/
    public void free() {
        // Each resource is nulled after release, so a later call finds nothing left to release.
        if (http != null) {
            http.free_httpres();
            http = null;
        }

        if (load_Dialog != null) {
            load_Dialog.dismiss();
            load_Dialog = null;
        }

        if (chack_Dialog != null) {
            chack_Dialog.dismiss();
            chack_Dialog = null;
        }

        if (time_Restriction != null) {
            time_Restriction.stop();
            time_Restriction = null;
        }
        if (syronor_Service != null) {
            Log.i("syronorBillingService", "end");
            // The service reference is not nulled, so it is unbound every time free runs.
            syronor_Service.unbind();
        }
    }


    /*************************************************************************************
     * GETでの送信
     ************************************************************************************/


    public void accessHttp_get(String post) {
        // Any earlier request is released first, so only the newest reply can reach returnHttp.
        if (http != null) {
            http.free_httpres();
            http = null;
        }
        //コネクションチェック
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and this case also
        // ends with NOTACCESS.
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {

            // URLに接続する
            http = new httpres(this, post, false) {
                // Each reply, including an empty one, is passed to returnHttp, which decides by
                // the current sflag.
                public void dataLoad(String data_get) {
                    returnHttp(data_get);
                }
            };

            // The third constructor argument is false here and true in accessHttp_post; the
            // parameters are only the query string built by nextAct.
            http.execute("start");
        } else {
            errorAct("NOTACCESS");
        }
    }

    /*************************************************************************************
     * POSTでの送信
     *
     ************************************************************************************/


    public void accessHttp_post(String url, String u_id, String item_code_data, String receipt_data) {


        if (http != null) {
            http.free_httpres();
            http = null;
        }
        //コネクションチェック
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {

            // URLに接続する
            http = new httpres(this, url, true) {
                public void dataLoad(String data_get) {
                    returnHttp(data_get);
                }
            };

            Log.i("u_id", u_id);
            Log.i("item_code", item_code_data);
            Log.i("time", receipt_data);

            // The form fields are the uuid, the item code from the backup data, the value stored
            // as the time, and this app's package name.
            http.postData_set("u_id", u_id);            // ユーザID
            http.postData_set("item_code", item_code_data);            //アイテムID
            http.postData_set("time", receipt_data);            //時間
            http.postData_set("pname", pac_name);    //パッケージ名
            http.execute("start");
        } else {
            errorAct("NOTACCESS");
        }
    }

    /***************************************************************************************
     * サーバから返ってきた値を処理させる。
     **************************************************************************************/
    public void returnHttp(String data_get) {

        // Runs on every reply. Its outcome depends only on sflag, so sflag must be set before a
        // request is sent, as access_info does.
        Log.i("syronorInapp", data_get + sflag);

        switch (sflag) {
            case START://uuid アクセス START

                // A reply of exactly 32 bytes is taken as the new uuid. It is saved, and the state
                // moves to INAPP, so the nextAct call below starts the billing check. Any other
                // text ends the activity with that text as the result.
                if (data_get.getBytes().length == 32) {
                    syronor_Service.service_savUuid(data_get);
                    uuid = data_get;
                    sflag = INAPP;
                } else if (data_get.equals("") == true || data_get == null) {
                    errorAct("ACCESSERROR");                //アクセス失敗くらいしか切っ掛けが無い
                } else {
                    errorAct(data_get);
                }
                break;

            case INAPP://サーバーとの連携無し
                Log.i("syronorInapp", "INAPP");
                break;

            case PAYINFO:
                Log.i("syronorInapp", "PAYINFO");
                // END is set before the branches, so a reply arriving later cannot repeat the
                // post.
                sflag = END;
                if (data_get.equals("OK") == true) {
                    // Clearing the backup stops access_info from posting the same record again on
                    // a later launch.
                    syronor_Service.service_savBackClear();
                    result("RESULT");
                } else if (data_get.equals("") == true || data_get == null) {
                    errorAct("ACCESSERROR");                //アクセス失敗くらいしか切っ掛けが無い
                } else {
                    errorAct(data_get);
                }
                break;
            default:
                break;
        }
        // After finish(String) has set END, this call does nothing, so errors and results stop the
        // chain.
        nextAct();
    }

    /*************************************************************************************
     * サーバからの終了処理　　ここで課金完了
     ************************************************************************************/
    public void result(String comment) {
        finish(comment);
    }

    /**********************************************************************************
     * エラー時の表示と処理をまとめたもの。
     *********************************************************************************/
    public void errorAct(String comment) {
        finish(comment);
    }

    /**
     * Every outcome, success or error, returns RESULT_OK, and the caller tells them apart only by
     * the RESPONS string.
     */
    public void finish(String data) {
        free();

        // END keeps the trailing nextAct in returnHttp and any later reply from starting more
        // work.
        sflag = END;
        Context context = this.getApplicationContext();
        Intent resultIntent = new Intent(context, SyronorBillingBaseActivity.class);
        resultIntent.putExtra("RESPONS", data);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /*************************************************************************************
     * sflagに応じて次の処理を行う
     *
     ************************************************************************************/
    public void nextAct() {

        // Only START and INAPP begin work here. PAYINFO is driven by the timer through
        // access_info, and END ends the chain.
        switch (sflag) {
            case START:
                //pname と dev を送信してuuidを取得

                String get = "pname" + "=" + pac_name + "&";
                // For package "a.b" and device "X+1", the request is "pname=a.b&dev=X+1".
                get = get + "dev" + "=" + dev_name;

                Log.i("nextAct", get);

                accessHttp_get(get);
                break;

            case INAPP:        //購入チェック
                // The purchase check is started here; its answers come back through syronorCallback.
                syronor_Service.buychack();
                break;

            default:
                break;
        }
    }


    /*************************************************************************************
     *
     * ロードダイアログ表示
     */
    public void loadDialog(String title, String message) {

        // The previous dialog is dismissed before a new one is shown, so the field never loses
        // track of a visible dialog.
        if (load_Dialog != null) {
            load_Dialog.dismiss();
            load_Dialog = null;
        }
        load_Dialog = new ProgressDialog(this);
        load_Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);        // 表示スタイルを決定
        // The user cannot cancel the spinner, so it stays until loadDialog_stop, another
        // loadDialog or free removes it.
        load_Dialog.setCancelable(false);                                    // キャンセルキー無効化
        load_Dialog.setTitle(title);                                        // タイトルセット
        load_Dialog.setMessage(message);

        load_Dialog.show();
    }

    public void loadDialog_stop() {
        if (load_Dialog != null) {
            load_Dialog.dismiss();
            load_Dialog = null;
        }
    }


    public void chackDialog(String title, String message) {

        if (chack_Dialog != null) {
            chack_Dialog.dismiss();
            chack_Dialog = null;
        }

        AlertDialog.Builder bul = new AlertDialog.Builder(this);
        bul.setTitle(title);
        bul.setMessage(message);
        // Returning true for search and back consumes them, so only the OK button can answer the
        // dialog.
        bul.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_SEARCH == keyCode/* search */) {
                    return true;
                }
                if (KeyEvent.KEYCODE_BACK == keyCode/* back */) {
                    return true;
                }
                return false;
            }
        });
        // The button's whole behavior is whatever okAct does.
        bul.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                okAct();

            }
        });
        chack_Dialog = bul.create();
        chack_Dialog.show();
    }


    /**
     * The OK button of chackDialog calls this; it has no body here.
     */
    public void okAct() {

    }

    /**
     * Back returns false, so the framework treats it as unhandled. Every other key is reported
     * handled and does nothing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }

        // その他のキーはすべて消費する
        return true;
    }


    /*************************************************************************************
     *リストア関連機能
     ************************************************************************************/

    public void timeOut() {
        // The check flag is cleared, so the next launch with an item id can start a new purchase
        // request.
        syronor_Service.service_savChackFlag(false);

        // With an item id, the purchase may or may not have happened, so TIMEOUT is reported
        // instead of NOTPAY.
        if (item_name.equals("")) {
            errorAct("NOTPAY");
        } else {
            errorAct("TIMEOUT");        //IDが存在してる＝結果は知らない
        }
    }


    public void access_info() {

        // The backup becomes the item_code field and the stored data becomes the time field of the
        // post.
        String temp = syronor_Service.service_resBackup();
        String tamp2 = syronor_Service.service_resData();

        if (temp.equals("") == true || temp == null) {
            //復元データ無し
        } else {
            // Polling stops before the post, so the next tick cannot send a second post while the
            // first is still waiting.
            if (time_Restriction != null) time_Restriction.stop();
            sflag = PAYINFO;
            accessHttp_post(POST_URL, uuid, temp, tamp2);
        }

    }

    /*************************************************************************************
     * 購入結果の確認タイマー
     ************************************************************************************/
    public class timer extends Handler {
        /**
         * The tick count is never reset, so it counts every tick since the activity was created.
         */
        int timaCnt = 0;

        public void handleMessage(Message msg) {
            timaCnt++;

            access_info();

            // Tick one comes from onResume. Each tick calls access_info before this check, so the
            // 31st tick, about 30 seconds later, polls once more and then ends the activity
            // through timeOut.
            if (timaCnt > 30) {
                timeOut();
                return;
            }
            // The tick re-arms itself until timeOut, stop() or free() ends the loop.
            sleep(1000);    //1秒待ってから再開
        }

        /**
         * Pending ticks are removed first, so repeated onResume calls never leave more than one
         * tick queued.
         */
        public void sleep(long delayMills) {
            removeMessages(0);    //   前のメッセージを削除
            sendMessageDelayed(obtainMessage(0), delayMills);
        }

        /**
         * Removing the queued message ends the loop, because each tick only schedules the next
         * one.
         */
        public void stop() {
            removeMessages(0);
        }
    }

    /*************************************************************************************
     * マーケットBillingコールバック関数
     ************************************************************************************/


    class syronorCallback extends PurchaseCallback {

        /**
         * Passes the outer activity as the context that PurchaseCallback receives.
         */
        public syronorCallback() {
            super(syronorBillingAct.this); //コンテキストを渡す
        }

        // マーケットがBillingに対応しているか否かの通知を受け取る
        @Override
        public void MarketBillingSupported(boolean supported) {
            if (supported) {
                // サービスに商品IDを送って課金開始
                if (syronor_Service.service_resChackFlag() == false && (item_name.equals("") == false && item_name != null)) {
                    syronor_Service.requestStart(item_name);
                    syronor_Service.service_savChackFlag(true);
                } else {
                    // The restore path does not wait for onPause, because no purchase screen will
                    // appear to cause one.
                    startFlag = true;                    //復元処理通過
                    syronor_Service.historrychack();
                }
            } else {
                errorAct("BILLINGERROR_NOTSUPPORTED");
            }
        }

        // 購入完了・キャンセル・未処理の通知受け取る
        @Override
        public void SynchronizationResponsCode(Consts.Syronor_ResponseCode _code) {

            // Each failure code maps to its own error string, and any code not listed maps to
            // BILLINGERRORNOT_SERVER.
            if (_code != Consts.Syronor_ResponseCode.RESULT_OK) {

                if (_code == Consts.Syronor_ResponseCode.RESULT_USER_CANCELED) {
                    errorAct("BILLINGERROR_USER_CANCELED");
                    // Only a user cancel clears the in-progress flag here; the other failures
                    // leave it set, so a relaunch takes the restore path.
                    syronor_Service.service_savChackFlag(false);
                } else if (_code == Consts.Syronor_ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                    errorAct("BILLINGERROR_RESULT_SERVICE_UNAVAILABLE");
                } else if (_code == Consts.Syronor_ResponseCode.RESULT_BILLING_UNAVAILABLE) {
                    errorAct("BILLINGERROR_RESULT_BILLING_UNAVAILABLE");
                } else if (_code == Consts.Syronor_ResponseCode.RESULT_ITEM_UNAVAILABLE) {
                    errorAct("BILLINGERROR_RESULT_ITEM_UNAVAILABLE");
                } else if (_code == Consts.Syronor_ResponseCode.RESULT_DEVELOPER_ERROR) {
                    errorAct("BILLINGERROR_RESULT_DEVELOPER_ERROR");
                } else if (_code == Consts.Syronor_ResponseCode.RESULT_ERROR) {
                    errorAct("BILLINGERROR_RESULT_ERROR");
                } else {
                    errorAct("BILLINGERRORNOT_SERVER");
                }
            }
        }

        @Override
        public void AsynchronousResponsCode(Consts.Syronor_ResponseCode code) {
            // Only a user cancel gets its own string and clears the flag. Every other failure is
            // reported as BILLINGERRORNOT_SERVER.
            if (code != Consts.Syronor_ResponseCode.RESULT_OK) {
                if (code == Consts.Syronor_ResponseCode.RESULT_USER_CANCELED) {
                    errorAct("BILLINGERROR_USER_CANCELED");
                    syronor_Service.service_savChackFlag(false);
                } else {
                    errorAct("BILLINGERRORNOT_SERVER");
                }

            }
        }

        @Override
        public void get_resulrData(int statusCode, ArrayList<String> aryRequestId, ArrayList<String> aryProductId, ArrayList<String> aryPurchaseTime) {
        }

        @Override
        public void lastChack(boolean value) {
            // Answers that arrive before startFlag is set are dropped, not kept for later.
            if (startFlag == true) {
                if (value == true) {
                    syronor_Service.service_savChackFlag(false);

                    // A successful check only clears the flag and logs the notice; the result
                    // itself is posted when the timer's access_info finds the backup data.
                    String test = syronor_Service.service_resNotify();
                    Log.i("nextAct", test);
                } else {
                    //購入出来ていない
                    errorAct("BILLINGERROR_NOTREPUEST");
                }
            }
        }

        // 決済通過したかのチェック結果
        @Override
        public void buyRequstChack(boolean value) {

        }

    }

}
