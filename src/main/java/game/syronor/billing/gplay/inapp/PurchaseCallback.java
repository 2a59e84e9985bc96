/*
 * Holds an abstract callback base that receives billing results and opens the purchase page for an
 * activity. The constructor looks up the activity's startIntentSender method by reflection once.
 * startBuyPageActivity then starts the page through that method, or sends the PendingIntent
 * directly when the lookup failed. Subclasses implement the abstract hooks, which
 * PurchaseController forwards results to.
 */
package game.syronor.billing.gplay.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class PurchaseCallback {
    /**
     * Parameter types of Activity.startIntentSender: the intent sender, the fill-in intent,
     * flagsMask, flagsValues and extraFlags.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
            IntentSender.class,
            Intent.class,
            int.class,
            int.class,
            int.class
    };

    private Method mStartIntentSender;
    /**
     * One argument array is reused on every call; its five slots match START_INTENT_SENDER_SIG.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];

    private final Activity mActivity;
    public PurchaseCallback(Activity activity){
        this.mActivity = activity;
        // The lookup runs here so mStartIntentSender is already decided before any buy page is
        // started.
        this.initCompatibilityLayer();
    }

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            // The activity offers startIntentSender, so the buy page is started through it.
            try {
                // This implements the method call:
                // mActivity.startIntentSender(pendingIntent.getIntentSender(),
                //                             intent, 0, 0, 0);
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // Slots 2 to 4 are flagsMask, flagsValues and extraFlags; zero in each leaves the
                // intent's flags unchanged.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
            }
        } else {
            // Fall back to sending the pending intent directly.
            try {
                // Request code 0, with the given intent supplied as the fill-in intent.
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    private void initCompatibilityLayer() {
        try {
            // getMethod searches public methods, including those inherited from Activity; a null
            // result selects the PendingIntent.send path.
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSender",
                    START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    /**
     * Each abstract hook below is invoked by the matching static forwarder in PurchaseController
     * while this object is registered.
     */
    abstract public void MarketBillingSupported(boolean _yesno);

    abstract public void SynchronizationResponsCode(Consts.Syronor_ResponseCode _bill_ResponseCode);

    abstract public void AsynchronousResponsCode(Consts.Syronor_ResponseCode _bill_ResponseCode);

    abstract public void lastChack(boolean _yesno);

    abstract public void buyRequstChack(boolean _yesno);

    abstract public void get_resulrData(int _request_id, ArrayList<String> _itemID_ArrayList, ArrayList<String> _order_ArrayList, ArrayList<String> _signature_ArrayList);
}
