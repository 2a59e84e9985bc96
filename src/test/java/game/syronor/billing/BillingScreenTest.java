/*
 * Robolectric tests of the billing screens against a local PublisherServer. Each test opens the
 * billing activity from the intent a game activity started, waits for its dialogs, and checks what
 * the billing callback, dialog listeners and wallet report through the static list got. Purchases
 * go through a web store page, restores and point rescues through server data, and balances are
 * read back from SyronorBilling afterwards. await drains the main looper every 20 ms for up to ten
 * seconds, so background server calls can finish, and fails when the condition never holds.
 */
package game.syronor.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.unity3d.player.UnityPlayerActivity;

import example.publisher.PublisherServer;
import game.syronor.billing.gplay.util.SyronorServerVerifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingScreenTest {
    static final String PKG = "game.syronor.billing";
    /**
     * Static because the callback and the A and F listeners are created apart from the test
     * instance; setUp clears it.
     */
    static final List<String> got = new ArrayList<>();
    PublisherServer s;
    UnityPlayerActivity game;

    /**
     * Activity and fragment that record each button callback as A or F, plus or minus, followed by
     * the dialog id.
     */
    public static class A extends FragmentActivity implements SyronorDialogFragment.SyronorDialogListener {
        public void onPositiveButton(int id) { got.add("A+" + id); }
        public void onNegativeButton(int id) { got.add("A-" + id); }
    }

    public static class F extends Fragment implements SyronorDialogFragment.SyronorDialogListener {
        public void onPositiveButton(int id) { got.add("F+" + id); }
        public void onNegativeButton(int id) { got.add("F-" + id); }
    }

    @Before
    public void setUp() {
        got.clear();
        s = PublisherServer.start();
        // Reset each time because restoreOnWebStore changes it through a static call.
        SyronorBilling.setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Records success as S plus the code and failure as F plus the message, so an empty code
        // or message leaves just S or F.
        SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
            public void onBillingSuccess(String code) { got.add("S" + code); }
            public void onBillingFailed(String message) { got.add("F" + message); }
        });
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail();
    }

    /**
     * Waits for a showing dialog, with the given message when one is named, and returns it.
     */
    static AlertDialog shown(String message) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && (message == null || message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Requests the named items, or a restore when none are named, under the given point ceiling;
     * resetting dialogs first keeps an earlier dialog from satisfying shown.
     */
    ActivityController<SyronorBillingBaseActivity> open(int maxPoint, String... items) {
        ShadowAlertDialog.reset();
        SyronorBilling billing = new SyronorBilling(game, SyronorBilling.MARKET_SYRONOR, maxPoint, false);
        if (items.length > 0) billing.requestBilling(items); else billing.requestRestore();
        return Robolectric.buildActivity(SyronorBillingBaseActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    @Test
    public void webStorePurchase() throws Exception {
        // Of the four requested, only point100 is listed under a ceiling of 400.
        s.setItems(PKG, "point100=120=100,point500=500=500,x=1=1");
        ActivityController<SyronorBillingBaseActivity> c = open(400, "point100", "point500", "item_sword", "x");
        AlertDialog list = shown(null);
        assertArrayEquals(new CharSequence[]{"100ポイント 100ポイント ¥120"}, shadowOf(list).getItems());
        shadowOf(list).clickOnItem(0);
        // Picking it opens the store page in a browser carrying the item code and package name.
        await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://android.store-service.example/app/item/store.php?item_code=point100&pname=" + PKG + "&u_id=",
                browser.getDataString());
        // Returning from the browser with nothing paid on the server reports NOTPAY and goes back
        // to the game.
        c.pause().resume();
        await(() -> got.contains("FNOTPAY"));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        // Once 100 points are paid on the server, the next pick succeeds with an empty code and a
        // thank-you toast, and adds 100 to both the wallet and the monthly total.
        s.pay(PKG, "", 100, "DATAOK1sword", null);
        open(400, "point100");
        shadowOf(shown(null)).clickOnItem(0);
        await(() -> got.contains("S"));
        assertEquals("ご購入ありがとうございます。100ポイント を付与しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(100, new SyronorBilling(game).getPoint());
        assertEquals(100, SyronorBilling.getMonthlyPoint(game));
        assertTrue(SyronorBilling.getEntitledItem(game).contains("DATAOK1sword"));

        SyronorBillingBaseActivity a = open(400, "point100").get();
        list = shown(null);
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(list).clickOnItem(0);
        // Checked without waiting: with no network the pick fails with NOTACCESS at once and
        // finishes the screen.
        assertEquals("FNOTACCESS", got.get(got.size() - 1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void webStoreRefusals() throws Exception {
        open(9999, "point100");
        // No items on the server gives the item-data error; its negative button reports a failure
        // with an empty message.
        AlertDialog error = shown(game.getString(R.string.kbt_error_failed_itemdata));
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PackageInfo freedom = new PackageInfo();
        freedom.packageName = "cc.madkite.freedom";
        // With this package installed, the screen finishes straight away with BLACKLIST.
        shadowOf(game.getPackageManager()).installPackage(freedom);
        assertTrue(open(9999, "point100").get().isFinishing());
        assertEquals(List.of("F", "FBLACKLIST"), got);
    }

    @Test
    public void restoreOnWebStore() throws Exception {
        s.setItems(PKG, "point100=120=100");
        SyronorBilling.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The orientation set statically is applied to the billing activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, open(9999).get().getRequestedOrientation());
        await(() -> got.contains("FNOTPAY"));
        // After a 50-point payment, the next restore reports success and credits both the points
        // and the item.
        s.pay(PKG, "", 50, "DATAOK1shield", null);
        open(9999);
        await(() -> got.contains("S"));
        assertEquals(50, new SyronorBilling(game).getPoint());
        assertTrue(SyronorBilling.getEntitledItem(game).contains("DATAOK1shield"));
        assertEquals(List.of("FNOTPAY", "S"), got);
    }

    @Test
    public void pointRescue() throws Exception {
        // An unknown code gives an error message, zero gives the nothing-to-restore message, and
        // only gift adds its 250 points.
        s.setRescueCode("zero", 0);
        s.setRescueCode("gift", 250);
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String[][] cases = {{"none", "エラーが発生しました"}, {"zero", "復元可能なポイントはありません"}, {"gift", "250ポイントを付与しました"}};
        for (String[] x : cases) {
            new SyronorPointRestoreFragment().show(a.getSupportFragmentManager(), null);
            AlertDialog d = shown(null);
            ((EditText) d.findViewById(R.id.kb_point_restore_input)).setText(x[0]);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shown(x[1]);
        }
        assertEquals(250, new SyronorBilling(a).getPoint());
    }

    @Test
    public void dialogHelper() throws Exception {
        A a = Robolectric.buildActivity(A.class).setup().get();
        F f = new F();
        a.getSupportFragmentManager().beginTransaction().add(f, "f").commitNow();
        // Button presses go to the listener passed in, activity or fragment, recorded here as A+3
        // and F-4.
        SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(3, "", "a", true, a), a);
        shown("a").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(4, "", "f", true, f), a);
        shown("f").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(5, "", "one", false, a), a);
        AlertDialog one = shown("one");
        assertEquals(List.of("A+3", "F-4"), got);
        SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(6, "", "other", false, a), a);
        // Showing id 5 again hides the first dialog with that id while id 6 stays up, leaving two
        // showing.
        SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(5, "", "two", false, a), a);
        shown("two");
        assertFalse(one.isShowing());
        assertEquals(2, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }

    @Test
    public void serverVerifierWithoutUrlAnswersNotVerified() throws Exception {
        // The verifier's task completes with 0 for this input.
        assertEquals(Long.valueOf(0), new SyronorServerVerifier(game, "pk", "data", "sig").execute().get());
    }
}
