/*
 * Drives the Google Play billing flow under Robolectric. A game activity asks SyronorBilling to
 * buy or restore, screen() builds the billing activity that call started, and runPlay runs the
 * syronorBillingV3Act that screen started until it finishes, then hands its result back to the
 * screen. Item lists come from a local PublisherServer, while prices, purchases and signatures
 * come from the in-process InAppBillingService that installPlay binds. Each test checks the
 * callback strings collected in heard, along with points, entitlements or toasts.
 */
package game.syronor.billing.gplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayerActivity;

import example.publisher.PublisherServer;

import game.syronor.billing.SyronorBilling;
import game.syronor.billing.SyronorBillingBaseActivity;
import game.syronor.billing.gplay.inapp.SyronorInventory;
import game.syronor.billing.gplay.inapp.syronorBillingV3Act;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GplayBillingTest {
    /**
     * The package name under which the server lists items and under which installPlay stores the
     * signing key; the in-process billing service takes it but does not read it.
     */
    static final String PKG = "game.syronor.billing";
    PublisherServer server;
    InAppBillingService play = new InAppBillingService();
    /**
     * Callback strings in arrival order: "success" followed by the code on success, or the bare
     * message on failure.
     */
    List<String> heard = new ArrayList<>();
    Activity game;
    SyronorBilling billing;

    @Before
    public void setUp() {
        server = PublisherServer.start();
        // Entries are separated by commas and hold three '='-separated fields; the third is the
        // points one purchase credits (100 + 500 = 600 in the consumables test), and 0 makes
        // item_sword the non-consumable that restore entitles.
        server.setItems(PKG, "point100=120=100,point500=500=500,item_sword=800=0");
        // Only point100 has a Play price, so getSkuDetails returns details for that sku alone, and
        // the dialog row ends in this price.
        play.addProduct("point100", "$1.20");
        SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
            public void onBillingSuccess(String code) { heard.add("success" + code); }
            public void onBillingFailed(String message) { heard.add(message); }
        });
        game = Robolectric.setupActivity(UnityPlayerActivity.class);
        billing = new SyronorBilling(game, SyronorBilling.MARKET_GOOGLE_PLAY, 13000, false);
    }

    @After
    public void tearDown() {
        // Stopped after every test so that the next setUp starts a fresh server.
        server.stop();
    }

    /**
     * Makes Play billing discoverable and bindable: the package manager resolves the BIND intent
     * to com.android.vending, binding that intent yields play, and the given key becomes PKG's
     * android.publickey metadata, which signature checks use.
     */
    void installPlay(String publicKey) throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), play);
        // A key from a different InAppBillingService makes restore report
        // SYRONOR_SERVER_VERIFICATION_FAILED, as restoreEntitlesAPaidItemOnceAndChecksItsSignature
        // shows.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.metaData.putString("android.publickey", publicKey);
    }

    /**
     * Makes up to 500 rounds of idling the main looper and sleeping 20 ms, which gives background
     * work about ten seconds to post back, then fails if done is still false.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    // the billing screen the game's call started
    Activity screen() {
        // getNextStartedActivity removes the intent it returns, so each call builds the screen for
        // the most recent requestBilling or requestRestore.
        return Robolectric.buildActivity(SyronorBillingBaseActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    // runs the syronorBillingV3Act the screen started and hands its result back
    void runPlay(Activity screen) throws InterruptedException {
        // This pops the intent, so a second call on the same screen runs the act started after the
        // user picked an item.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity act = Robolectric.buildActivity(syronorBillingV3Act.class, started).setup().get();
        until(act::isFinishing);
        // Hands the act's result code and intent to the screen's onActivityResult, as the
        // framework would when the act finishes.
        shadowOf(screen).receiveResult(started, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
    }

    /**
     * The first run fetches the list and shows it as an item dialog. Clicking row 0 starts a
     * purchase, which the service answers with USER_CANCELED, so only that error is heard and no
     * points are credited.
     */
    @Test
    public void requestBillingShowsPlayPricesAndBuyingAnswersUnpaid() throws Exception {
        installPlay(play.getPublicKey());
        billing.requestBilling(new String[]{"point100"});
        Activity screen = screen();
        runPlay(screen);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The row joins text from the server's item list with the $1.20 price given to addProduct.
        assertEquals("100ポイント 100ポイント $1.20", shadowOf(list).getItems()[0]);
        shadowOf(list).clickOnItem(0);
        runPlay(screen);
        assertEquals(Arrays.asList("BILLINGERROR_USER_CANCELED"), heard);
        assertEquals(0, billing.getPoint());
    }

    /**
     * Without installPlay the first request fails with BILLING_UNAVAILABLE. The second request
     * gets its list, and the step after the click then reaches the callback as an empty message.
     */
    @Test
    public void noPlayServiceOrNoItemListEndsInError() throws Exception {
        billing.requestBilling(new String[]{"point100"});
        runPlay(screen());
        installPlay(play.getPublicKey());
        billing.requestBilling(new String[]{"point100"});
        Activity screen = screen();
        runPlay(screen);
        // The server is stopped only after the list is shown, so the failure falls on the step
        // that follows the click.
        server.stop();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runPlay(screen);
        assertEquals(Arrays.asList("BILLINGERROR_RESULT_BILLING_UNAVAILABLE", ""), heard);
    }

    /**
     * Both paid consumables are consumed and credited 100 + 500 = 600 points to the balance and
     * the monthly total, and one success with an empty code is reported.
     */
    @Test
    public void paidConsumablesAreConsumedAndTheirPointsCredited() throws Exception {
        installPlay(play.getPublicKey());
        play.pay("point100");
        play.pay("point500");
        billing.requestBilling(new String[]{"point100"});
        Activity screen = screen();
        runPlay(screen);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runPlay(screen);
        assertEquals(Arrays.asList("success"), heard);
        assertEquals(600, billing.getPoint());
        assertEquals(600, SyronorBilling.getMonthlyPoint(game));
        assertEquals("ご購入ありがとうございます。600ポイント を付与しました。", ShadowToast.getTextOfLatestToast());
        // After consumption the service holds no purchase for this package.
        assertTrue(play.getPurchases(3, PKG, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    /**
     * The first restore runs against a key from another key pair, so item_sword's signature fails
     * to verify. With the right key, the first restore entitles the item and reports success, and
     * the second reports NOTPAY.
     */
    @Test
    public void restoreEntitlesAPaidItemOnceAndChecksItsSignature() throws Exception {
        installPlay(new InAppBillingService().getPublicKey());
        play.pay("item_sword");
        billing.requestRestore();
        runPlay(screen());
        installPlay(play.getPublicKey());
        for (int i = 0; i < 2; i++) {
            billing.requestRestore();
            runPlay(screen());
        }
        assertEquals(Arrays.asList("SYRONOR_SERVER_VERIFICATION_FAILED", "success", "NOTPAY"), heard);
        assertTrue(SyronorBilling.getEntitledItem(game).contains("item_sword"));
    }

    /**
     * 31 direct calls to handleMessage(null) pass the thirty-tick limit. The act then finishes
     * with RESPONS TIMEOUT and leaves no what-0 tick queued, so a second timeout cannot follow.
     */
    @Test
    public void aPurchaseTimesOutOnceAfterThirtyTicks() throws Exception {
        installPlay(play.getPublicKey());
        // created only: Play's answer waits in the main looper, so only the ticks run
        syronorBillingV3Act act = Robolectric.buildActivity(syronorBillingV3Act.class,
                new Intent(game, syronorBillingV3Act.class).putExtra("SYRONOR_ITEM_ID", "point100")).create().get();
        // Package-private access to the act's tick handler.
        syronorBillingV3Act.timer ticks = act.time_Restriction;
        for (int i = 0; i < 31; i++) ticks.handleMessage(null);
        assertTrue(act.isFinishing());
        assertEquals("TIMEOUT", shadowOf(act).getResultIntent().getStringExtra("RESPONS"));
        assertFalse(ticks.hasMessages(0));
    }

    /**
     * A points field above 0 marks an item consumable and 0 does not, and the answer ERR yields an
     * empty inventory. dlItemCheck matches comma lists in any order, treats two empty strings as
     * equal and treats empty against "a" as unequal.
     */
    @Test
    public void parsingRules() {
        SyronorInventory inv = new SyronorInventory("a=1=5,b=2=0");
        assertTrue(inv.isConsumable("a"));
        assertFalse(inv.isConsumable("b"));
        assertArrayEquals(new String[]{"a"}, inv.getConsumableItems());
        assertTrue(new SyronorInventory("ERR").isEmpty());
        BillingV3Main main = new BillingV3Main(game, "");
        assertTrue(main.dlItemCheck("a,b", "b,a"));
        assertTrue(main.dlItemCheck("", ""));
        assertFalse(main.dlItemCheck("a,b", "a,c"));
        assertFalse(main.dlItemCheck("", "a"));
    }
}
