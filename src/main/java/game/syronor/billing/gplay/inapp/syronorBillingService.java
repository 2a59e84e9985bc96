/*
 * Runs in-app purchase requests against the Play Store billing service over a bound
 * IMarketBillingService binder and handles the broadcasts that come back from it. Public methods
 * and onStart each wrap one request in a syronor_requestClass subclass and call
 * syronor_requestRun. That sends the request at once if a binder is held; otherwise it binds and
 * parks the request in saveRequest until onServiceConnected replays it. The binder, the
 * stored-data helper and the pending request are static, so every instance of this service shares
 * them. Verified purchases are backed up through savePreData and then confirmed.
 */
package game.syronor.billing.gplay.inapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Calendar;

public class syronorBillingService extends Service implements ServiceConnection {
	/**
	 * Set on the first connection and cleared on disconnect or on a RemoteException; a null value
	 * makes each request bind first.
	 */
	private static IMarketBillingService mService;
	/**
	 * Created by setContext, or lazily by purchaseStateChanged; the service_* accessors need it to
	 * be non-null first.
	 */
	private static savePreData pref_dat;
	/**
	 * Holds only one waiting request, so a second request queued before the binder connects
	 * replaces the first.
	 */
	private static syronor_requestClass saveRequest;
	
	/**
	 * Must run before any service_* accessor when this class is used as a plain object rather than
	 * started by the system. Attaching the context gives bindService and getPackageName a base to
	 * work on.
	 */
	public void setContext( Context context ){
		attachBaseContext( context );
		String pacNam = context.getPackageName();
		pref_dat = new savePreData( context , pacNam );
  }
	
	public String service_resUuid(){
		return pref_dat.resUuid();
	}
	public boolean service_resChackFlag(){
		return pref_dat.resChackFlag();
	}
	public String service_resBackup(){
		return pref_dat.resBackup();
	}
	public String service_resData(){
		return pref_dat.resData();
	}
	public String service_resNotify(){
		return pref_dat.resNotify();
	}
	public String service_resOldnotify(){
		return pref_dat.resOldnotify();
	}
	public void service_savChackFlag( boolean s ){
		pref_dat.savChackFlag( s );
	}
	public void service_savUuid( String s ){
		pref_dat.savUuid( s );
	}
	public void service_savNotify( String s ){
		pref_dat.savNotify( s );
	}
	public void service_savBackClear(){
		pref_dat.savBackClear();
	}
	
	/**
	 * Binds to the Play Store package with this object as the connection; the result only says
	 * whether binding started, and the binder arrives later in onServiceConnected.
	 */
	private boolean bindToMarketBillingService() {
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bindResult = bindService(intent, this, Context.BIND_AUTO_CREATE);
		if ( bindResult) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean buychack(){
		Log.i( "syronorBillingService" , "syronor_MarketSuppoted" );
		return new syronor_MarketSuppoted().syronor_requestRun();
	}
	
	public boolean requestStart( String productId ){
		Log.i( "syronorBillingService" , "requestStart" );
		return new syronor_RequestPurchase(productId).syronor_requestRun();
	}
	
	public boolean requestPureInfoGet( String[] id ){
		Log.i( "syronorBillingService" , "requestPureInfoGet" );
		return new syronor_PuruesInfoGet( id ).syronor_requestRun();
	}
	
	public boolean confirmNotifications( String[] id ){
		Log.i( "syronorBillingService" , "confirmNotifications" );
		return new syronor_InfoGetOK( id ).syronor_requestRun();
	}
	
	public boolean historrychack(){
		Log.i( "syronorBillingService" , "historrychack" );
		return new syronor_historry().syronor_requestRun();
	}
	
	/**
	 * Dispatches on the intent action. Whatever the action, including an unknown one, the service
	 * then unbinds and stops itself.
	 */
	public void onStart(Intent intent, int startId) {
		String action = intent.getAction();
		
		if ( "syronor.buy.pace.GET_PURCHASE_INFORMATION".equals(action)) {
			// This action carries a single id, while the confirm action carries an array.
			String[] notifyList = { intent.getStringExtra("notification_id") };
			requestPureInfoGet( notifyList );
		}
		else if ( "com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signa = intent.getStringExtra("inapp_signature");
			purchaseStateChanged( signedData , signa );
		}
		else if ( "syronor.buy.pace.CONFIRM_NOTIFICATION".equals(action)) {
			String[] notifyList = intent.getStringArrayExtra("notification_id");
			confirmNotifications( notifyList );
		}
		else if ( "com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing response_code extra defaults to RESULT_ERROR, so it is reported as a
			// failure rather than ignored.
			int responseCodeIndex = intent.getIntExtra("response_code", Consts.Syronor_ResponseCode.RESULT_ERROR.ordinal());
			Consts.Syronor_ResponseCode responseCode = Consts.Syronor_ResponseCode.valueOf(responseCodeIndex);
			if ( responseCode != Consts.Syronor_ResponseCode.RESULT_OK ){
				PurchaseController.AsynchronousResponsChack( responseCode );
			}
		}
		Log.i( "syronorBillingService" , "Service" );
		unbind();
	}
	
	/**
	 * Started directly by the system, this service may not have had setContext called, so pref_dat
	 * is built here from the service's own context.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		String pacNam;
		if ( pref_dat == null ){
			pacNam = getPackageName();
			pref_dat = new savePreData( this , pacNam );
			Log.i( "pur_pacName" , pacNam );
		}
		ArrayList<Security.VerifiedPurchase> purchases;
		purchases = Security.verifyPurchase(signedData, signature);
		// A null result means verification failed, so nothing is backed up or confirmed.
		if (purchases == null) {
			return;
		}
		ArrayList<String> notifyList = new ArrayList<String>();
		Log.i( "syronorBillingService" , "purchaseStateChanged" );
		String outId = service_resOldnotify();
		for (Security.VerifiedPurchase vp : purchases) {
			if (vp.notificationId != null) {
				notifyList.add(vp.notificationId);
			}
			// back up purchases whose notification has not been handled before
			if (vp.purchaseState == Consts.Syronor_PurchaseState.PURCHASED) {
				// Uses a substring search in the stored old-notify string, so any id that appears
				// anywhere in it counts as already handled.
				if ( outId.indexOf( vp.notificationId ) == -1 ){
					pref_dat.savBackup( vp.productId , long_date(vp.purchaseTime) , vp.notificationId );
				}
			}
		}
		// Every collected notification id is confirmed, including ids for purchases in states
		// other than PURCHASED.
		if (!notifyList.isEmpty()) {
			String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
			confirmNotifications(notifyIds);
		}
	}
	
	// formats a millisecond time as "yyyy-MM-dd HH:mm:ss"
	public String long_date( long outDate_long ){
	
		// Uses the device's default time zone; with UTC as the default, 0 ms formats as
		// "1970-01-01 00:00:00".
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(outDate_long);
		int year = c1.get(Calendar.YEAR);
		// Calendar months count from zero, so January (0) becomes 1.
		int month = c1.get(Calendar.MONTH)+1;
		int day = c1.get(Calendar.DATE);
		int hour = c1.get(Calendar.HOUR_OF_DAY);
		int minute = c1.get(Calendar.MINUTE);
		int second = c1.get(Calendar.SECOND);
		
		String outDate = "";
		outDate += year + "-";
		outDate += tenCode( month )+ "-";
		outDate += tenCode( day )+ " ";
		outDate += tenCode( hour )+ ":";
		outDate += tenCode( minute )+ ":";
		outDate += tenCode( second );
		Log.i( "syronor_Service" , "long_date = "+outDate );
		return outDate;
	}
	
	// pads a number below ten with a leading zero
	public String tenCode( int num ){
		String pace = "";
		// For example, 7 gives "07" and 12 gives "12".
		if ( num >= 10 ){
			pace += num;
		}else{
			pace += "0"+num;
		}
		return pace;
	}
	
	/**
	 * Runs after a connection arrives. If the parked request still fails, the service binds again
	 * and keeps the request for the next connection.
	 */
	private void runPendingRequests() {
		if ( saveRequest != null) {
			if ( saveRequest.runIfConnected() ) {
				saveRequest = null;
			}else{
				bindToMarketBillingService();
			}
		}
	}
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		// An existing binder is kept, so a repeated connection does not replace it.
		if (mService == null){
			mService = IMarketBillingService.Stub.asInterface(service);
		}
		runPendingRequests();
	}
	
	public void onServiceDisconnected(ComponentName name) {
		Log.i( "syronorBillingService" , "ServiceCut" );
		mService = null;
	}
	
	/**
	 * unbindService throws IllegalArgumentException when nothing is bound; that exception is
	 * swallowed, so stopSelf still runs.
	 */
	public void unbind(){
		try{
			Log.i( "syronorBillingService" , "unbind" );
			unbindService(this);
		}catch(IllegalArgumentException e){
		}
		stopSelf();
	}
	
	/**
	 * Asks for purchase details for given notification ids. The nonce is kept so it can be dropped
	 * if the call fails.
	 */
	class syronor_PuruesInfoGet extends syronor_requestClass {
		final String[] mNotifyIds;
		long mNonce;
		
		public syronor_PuruesInfoGet(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}
		
		protected long run() throws RemoteException {
			mNonce = Security.generateNonce();
			Bundle request = makebaseRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", mNonce);
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID );
		}
		/**
		 * Overrides the base version, so after a RemoteException here mService stays set and only
		 * the nonce is removed.
		 */
		protected void reset_Service() {
			Security.removeNonce(mNonce);
		}
	}
	
	class syronor_InfoGetOK extends syronor_requestClass {
		final String[] mNotifyIds;

		public syronor_InfoGetOK(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}
		
		protected long run() throws RemoteException {
			// When callback_chack is false, nothing is sent and no request id is returned.
			// runIfConnected still reports success, so the request is not queued for retry.
			if ( PurchaseController.callback_chack() ) {
				Bundle request = makebaseRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", mNotifyIds);
				Bundle response = mService.sendBillingRequest(request);
				// The code is compared by ordinal, and the result is passed on before the request
				// id is read.
				boolean isOK = response.getInt( "RESPONSE_CODE" )== Consts.Syronor_ResponseCode.RESULT_OK.ordinal();
				PurchaseController.last_checkResponseCode(isOK);
				return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID );
			}
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}
	
	/**
	 * Starts a purchase for one item. On an OK response it hands the returned PendingIntent to
	 * PurchaseController to show the buy page.
	 */
	class syronor_RequestPurchase extends syronor_requestClass {
		public final String itemId;

		public syronor_RequestPurchase( String itemId ) {
			this.itemId = itemId;
		}
		
		protected long run() throws RemoteException {
			Bundle request = makebaseRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", itemId );
			Bundle response = mService.sendBillingRequest(request);
	    	Consts.Syronor_ResponseCode responseCode = responsCode( response );
			if ( responsChack(response) ){
				PendingIntent pendingIntent = response.getParcelable( "PURCHASE_INTENT" );
				if (pendingIntent == null) {
					PurchaseController.chackBuyRequst( false );
					// An OK response without a PendingIntent is reported as a failed buy request
					// and returns the invalid id.
					return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
				}else{
					PurchaseController.buyPage( pendingIntent , new Intent() );
				}
			}else{
				PurchaseController.SynchronizationResponsChack( responseCode );
			}
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID );
		}
		
		protected void responseCodeReceived( Consts.Syronor_ResponseCode responseCode ) {
		}
	}
	
	/**
	 * Asks the store to resend past transactions, tagged with a fresh nonce that is removed if the
	 * call throws.
	 */
	class syronor_historry extends syronor_requestClass {
		long mNonce;
		protected long run() throws RemoteException {
			mNonce = Security.generateNonce();
			Bundle request = makebaseRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", mNonce);
			Bundle response = mService.sendBillingRequest(request);
	    	Consts.Syronor_ResponseCode responseCode = responsCode( response );
			if ( !responsChack(response) ){
				PurchaseController.SynchronizationResponsChack( responseCode );
			}
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID );
		}
		
		protected void responseCodeReceived( Consts.Syronor_ResponseCode responseCode ) {
		}
		
		protected void reset_Service() {
			Security.removeNonce(mNonce);
		}
		
	}
	
	class syronor_MarketSuppoted extends syronor_requestClass {
		
		/**
		 * Reports only whether billing is supported; no request id is tracked, so the invalid id
		 * is always returned.
		 */
		protected long run() throws RemoteException {
			Bundle request = makebaseRequestBundle("CHECK_BILLING_SUPPORTED");
			Bundle response = mService.sendBillingRequest(request);
			boolean buysupport_is=responsChack( response );
			PurchaseController.checkBillingSupportedResponse( buysupport_is );
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}
	
	
	abstract class syronor_requestClass{
		/**
		 * Stores the request id returned by run; it stays 0 until run succeeds.
		 */
		protected long syronor_RequestId;
		
		// runs now if connected, otherwise binds and keeps the request for onServiceConnected
		public boolean syronor_requestRun() {
			if ( runIfConnected() ) {
				return true;
			}else{
				if ( bindToMarketBillingService() ) {
					saveRequest = syronor_requestClass.this;
					return true;
				}else{
					return false;
				}
			}
		}
		
		/**
		 * Returns false either when there is no binder or when run throws. In both cases
		 * syronor_requestRun falls back to binding.
		 */
		public boolean runIfConnected() {
			if (mService != null) {
				try {
					syronor_RequestId = run();
					return true;
				} catch (RemoteException e) {
					reset_Service();
				}
			}
			return false;
		}
		
		/**
		 * Dropping the binder makes the next request rebind instead of reusing a dead connection.
		 */
		protected void reset_Service() {
			mService = null;
		}
		
		protected abstract long run() throws RemoteException;
		
		/**
		 * Every request carries the method name, API version 1 and this app's package name.
		 */
		protected Bundle makebaseRequestBundle( String method ) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}
		
		protected Consts.Syronor_ResponseCode responsCode(Bundle response) {
			// Bundle.getInt returns 0 when RESPONSE_CODE is absent.
			int responseCodeIndex = response.getInt( "RESPONSE_CODE" );
	    	Consts.Syronor_ResponseCode responseCode = Consts.Syronor_ResponseCode.valueOf(responseCodeIndex);
			return responseCode;
		}
		
		protected boolean responsChack(Bundle response) {
			int responseCodeIndex = response.getInt( "RESPONSE_CODE" );
			return responseCodeIndex == Consts.Syronor_ResponseCode.RESULT_OK.ordinal();
		}
		
		protected void responseCodeReceived(Consts.Syronor_ResponseCode responseCode) {
		}
	}
	
	/**
	 * Returns null so no client can bind; the service is driven by start intents and by direct
	 * method calls.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}
}
