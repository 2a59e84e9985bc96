/*
 * Tests the version 1 Market billing flow. Before each test it clears the static callback registry
 * and binds the MarketBillingService BIND intent to an in-process MarketBillingService binder.
 * Store intents go straight to syronorBillingService.onStart, and results are read back from
 * savePreData and from a registered PurchaseCallback.
 */
package game.syronor.billing.gplay.inapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketBillingV1Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preferences stored under the app's package name; tests write a uuid or a notification id
     * here and read the backup fields back.
     */
    private final savePreData pref = new savePreData(app, app.getPackageName());

    @Before
    public void bindStandIn() {
        // Clears any callback an earlier test registered, so that it cannot hear this test's
        // intents.
        PurchaseController.unregist(null);
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", MarketBillingService.class.getName()), new MarketBillingService().onBind(bind));
    }

    /**
     * Delivers the intent as a start command with start id 0, setting the context first, without
     * going through startService.
     */
    private void send(Intent intent) {
        syronorBillingService s = new syronorBillingService();
        s.setContext(app);
        s.onStart(intent, 0);
    }

    /**
     * Signed data is JSON holding the nonce and the given orders; no signature extra is added.
     */
    private Intent changed(long nonce, String orders) {
        return new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", "{\"nonce\":" + nonce + ",\"orders\":[" + orders + "]}");
    }

    /**
     * Builds an order with notification id n<id>, product id p<id>, a fixed purchase time and the
     * given state.
     */
    private static String order(String id, int state) {
        return "{\"notificationId\":\"n" + id + "\",\"productId\":\"p" + id + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + "}";
    }

    /**
     * With a uuid saved, the act ends right away with RESULT_OK and BILLINGERROR_NOTSUPPORTED.
     */
    @Test
    public void billingActWithUuidEndsNotSupported() {
        pref.savUuid("0123456789abcdef0123456789abcdef");
        Activity act = Robolectric.buildActivity(syronorBillingAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("BILLINGERROR_NOTSUPPORTED", shadowOf(act).getResultIntent().getStringExtra("RESPONS"));
    }

    /**
     * This is the same thirty-tick limit as the version 3 act: 31 ticks finish it with TIMEOUT and
     * leave no tick queued.
     */
    @Test
    public void billingActTimesOutOnceAfterThirtyTicks() {
        pref.savUuid("0123456789abcdef0123456789abcdef");
        syronorBillingAct act = Robolectric.buildActivity(syronorBillingAct.class,
                new Intent(app, syronorBillingAct.class).putExtra("SYRONOR_ITEM_ID", "p1")).create().get();
        syronorBillingAct.timer ticks = act.time_Restriction;
        for (int i = 0; i < 31; i++) ticks.handleMessage(null);
        assertTrue(act.isFinishing());
        assertEquals("TIMEOUT", shadowOf(act).getResultIntent().getStringExtra("RESPONS"));
        assertFalse(ticks.hasMessages(0));
    }

    /**
     * n0 is already saved as notified, so order 0 is skipped; order 1 in state 0 is backed up as
     * p1 with n1, and order 2 in state 2 is not. Later sends leave the backup at p1: the reused
     * nonce, a nonce that was removed, and data that is not valid JSON.
     */
    @Test
    public void purchaseStateChangedBacksUpNewPurchasesOfIssuedNonceOnce() {
        pref.savNotify("n0");
        long nonce = Security.generateNonce();
        send(changed(nonce, order("0", 0) + "," + order("1", 0) + "," + order("2", 2)));
        assertEquals("p1", pref.resBackup());
        assertEquals("n1", pref.resNotify());
        // The saved time is the purchase time formatted in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), pref.resData());
        long removed = Security.generateNonce();
        Security.removeNonce(removed);
        send(changed(nonce, order("3", 0)));
        send(changed(removed, order("4", 0)));
        send(changed(Security.generateNonce(), order("5", 0) + ",x"));
        assertEquals("p1", pref.resBackup());
    }

    /**
     * Sends codes 0, 1 and 9 and then no code: 0 reaches nothing, 1 arrives as
     * RESULT_USER_CANCELED, and both 9 and the missing extra arrive as RESULT_ERROR.
     */
    @Test
    public void responseCodeReachesCallbackUnlessOk() {
        final ArrayList<Consts.Syronor_ResponseCode> got = new ArrayList<>();
        PurchaseController.regist(new PurchaseCallback(Robolectric.buildActivity(Activity.class).get()) {
            public void MarketBillingSupported(boolean b) {}
            public void SynchronizationResponsCode(Consts.Syronor_ResponseCode c) {}
            public void AsynchronousResponsCode(Consts.Syronor_ResponseCode c) { got.add(c); }
            public void lastChack(boolean b) {}
            public void buyRequstChack(boolean b) {}
            public void get_resulrData(int i, ArrayList<String> a, ArrayList<String> b, ArrayList<String> c) {}
        });
        for (int code : new int[] {0, 1, 9}) send(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("response_code", code));
        send(new Intent("com.android.vending.billing.RESPONSE_CODE"));
        assertEquals("[RESULT_USER_CANCELED, RESULT_ERROR, RESULT_ERROR]", got.toString());
        // Unregisters so that this callback does not outlive the test.
        PurchaseController.unregist(null);
    }
}
