/*
 * Relays billing events to one statically held PurchaseCallback. Each forwarder checks whether a
 * callback is registered, passes its arguments unchanged when one is, and otherwise drops the
 * event. Registration sets the shared slot and unregistration clears it, so callers must register
 * before events arrive.
 */
package game.syronor.billing.gplay.inapp;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;

public class PurchaseController {
    /**
     * A single shared slot, so registering a second callback replaces the first.
     */
    private static PurchaseCallback sPurchaseCallback;

    public static void regist(PurchaseCallback _Syronor_BillCallback){

        sPurchaseCallback = _Syronor_BillCallback;

    }

    /**
     * Clears the slot whatever argument is passed, even if it differs from the registered
     * callback.
     */
    public static void unregist(PurchaseCallback _Syronor_BillCallback){

        sPurchaseCallback = null;

    }

    /**
     * True once regist has stored a callback and unregist has not cleared it.
     */
    public static boolean callback_chack() { return (!(sPurchaseCallback == null)); }

    public static void checkBillingSupportedResponse(boolean _Syronor_billing_supported){
        if(sPurchaseCallback != null) sPurchaseCallback.MarketBillingSupported(_Syronor_billing_supported);
    }

    public static void chackBuyRequst(boolean _request_ok){
        if(sPurchaseCallback != null) sPurchaseCallback.buyRequstChack(_request_ok);
    }

    public static void SynchronizationResponsChack(Consts.Syronor_ResponseCode _Syronor_ResponseCode){
        if(sPurchaseCallback != null) sPurchaseCallback.SynchronizationResponsCode(_Syronor_ResponseCode);
    }

    public static void AsynchronousResponsChack(Consts.Syronor_ResponseCode _Syronor_ResponseCode){
        if(sPurchaseCallback != null) sPurchaseCallback.AsynchronousResponsCode(_Syronor_ResponseCode);
    }

    public static void last_checkResponseCode(boolean result){
        if(sPurchaseCallback != null) sPurchaseCallback.lastChack(result);
    }

    /**
     * With no callback registered, the buy page is not opened.
     */
    public static void buyPage(PendingIntent _pendingIntent, Intent _intent){
        if(sPurchaseCallback == null) return;

        sPurchaseCallback.startBuyPageActivity(_pendingIntent, _intent);
    }

    /**
     * The three lists are passed through as given; the return value reports whether a callback
     * received them, false when none is registered.
     */
    public static boolean resulrData(int _request_id, ArrayList<String> _itemID_ArrayList, ArrayList<String> _order_ArrayList, ArrayList<String> _signature_ArrayList){
        if(sPurchaseCallback != null){
            sPurchaseCallback.get_resulrData(_request_id, _itemID_ArrayList, _order_ArrayList,  _signature_ArrayList);
            return true;
        }
        else return false;
    }

}
