/*
 * Runs under Robolectric and walks a game through this library, printing what each step shows.
 * `start()` starts the publisher server, runs five stages in order, and stops the server in
 * `finally`. The stages share one `UnityPlayerActivity`, which `behindTheCheck()` returns and the
 * later stages reuse. They also share the per-process `SyronorContainer` singleton, the static
 * billing callback and Robolectric's toast record. Since Robolectric launches nothing by itself,
 * `follow()` and `start()` build each started activity by hand. `idleFor()` lets background
 * threads finish and runs what they posted to the main looper.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import example.publisher.PublisherServer;
import game.syronor.activation.SyronorContainer;
import game.syronor.activation.SyronorStartActivity;
import game.syronor.billing.SyronorBilling;
import game.syronor.billing.SyronorBillingBaseActivity;
import game.syronor.billing.gplay.inapp.syronorBillingV3Act;
import game.syronor.billing.gplay.util.SyronorServerVerifier;
import game.syronor.eula.EulaActivity;
import game.syronor.eula.R;
import game.syronor.eula.syronorEulaClass;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import syronor.hitpoint.locale_lib.LocaleManager;
import syronor.hitpoint.viator.ShowToast;

/**
 * The start: Android launches SyronorStartActivity from the manifest, then the game's part, the
 * calls a Unity game's scripts make into this library. It prints what each step showed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The server has to run before any step reads from it; the `try`/`finally` stops it even
        // when a step throws.
        PublisherServer server = PublisherServer.start();
        try {
            launch();
            // The game activity returned here is the one the EULA, web store and Google Play
            // stages all use.
            UnityPlayerActivity game = behindTheCheck();
            game(game, server);
            webStore(game, server);
            googlePlay(game, server);
        } finally {
            server.stop();
        }
    }

    private void launch() throws Exception {
        step("Android starts the launcher SyronorStartActivity (authCode Tstore in the manifest)");
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent resolves to the activity the manifest marks as launcher, as a home
        // screen would start it.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show("launcher", String.valueOf(main));
        Activity launcher = start(main);
        // `follow()` builds whatever activity the launcher started, or returns `null` when it
        // started none.
        Activity check = follow(launcher);
        // Waits half a second so the check's background work and posted callbacks have run before
        // the toast and dialog are read.
        idleFor(500);
        show("toast", ShadowToast.getTextOfLatestToast());
        showDialog();
        show("game started", String.valueOf(shadowOf(check).getNextStartedActivity()));
    }

    private UnityPlayerActivity behindTheCheck() throws Exception {
        step("Behind the licence check (the state a passed T store check leaves): the version check answers SAME and the game (Unity's, a stand-in here) starts");
        // `isAuthorized()` returns this flag when the market is `Tstore`; the container is one per
        // process, so the launcher built next sees it set.
        SyronorContainer.getInstance().mTstoreCheck = true;
        Activity launcher = Robolectric.buildActivity(SyronorStartActivity.class).setup().get();
        idleFor(1000);
        // The result is cast, so the launcher has to have started a `UnityPlayerActivity` for this
        // stage to go on.
        return (UnityPlayerActivity) follow(launcher);
    }

    private void game(UnityPlayerActivity game, PublisherServer server) throws Exception {
        step("ShowToast.Show(game, \"Hello\") twice");
        ShowToast.Show(game, "Hello");
        ShowToast.Show(game, "Hello again");
        // The count covers every toast shown in this run so far, including any from the launch
        // stage, not only these two.
        show("toast", ShadowToast.getTextOfLatestToast() + " (toasts shown: " + ShadowToast.shownToastCount() + ")");

        step("LocaleManager.SetLocale(\"ja\")");
        LocaleManager.SetLocale("ja");
        // The locale is read back through `UnityPlayer.currentActivity`'s configuration and prints
        // as a locale string such as "ja".
        show("game's locale", UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0).toString());

        step("EulaActivity.showEula(game)");
        EulaActivity.showEula(game);
        Activity eula = follow(game);
        // `follow()` gives `null` when nothing was started or the intent names no component, and
        // the EULA block is then skipped.
        if (eula != null) {
            WebView webView = eula.findViewById(R.id.eula_webview);
            // The EULA text is taken from the last `loadDataWithBaseURL` call on the `WebView`,
            // not from rendered content.
            String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
            // Tags become spaces and whitespace runs collapse; for example, "<HTML>updated</HTML>"
            // prints as "updated".
            show("EULA text", html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            eula.findViewById(R.id.eula_bt_close).performClick();
            show("close returns to", String.valueOf(shadowOf(eula).getNextStartedActivity()));
        }

        step("new syronorEulaClass(game), the server holding EULA version 2");
        server.setEula(2, "<HTML>updated</HTML>");
        syronorEulaClass eulaClass = new syronorEulaClass(game);
        // The values are printed now and again after a one-second idle, so the output shows what
        // the asynchronous server check changed.
        show("saved EULA version", eulaClass.EulaVerCheck() + ", update flag " + eulaClass.EulaUpCheck());
        idleFor(1000);
        show("after the server check", eulaClass.EulaVerCheck() + ", update flag " + eulaClass.EulaUpCheck());
    }

    private void webStore(UnityPlayerActivity game, PublisherServer server) throws Exception {
        step("SyronorBilling on MARKET_SYRONOR: setCallback, requestBilling(point100, point500, item_sword); the server sells point100 and point500");
        // The server's item list must be set before the billing screen asks for it.
        server.setItems(game.getPackageName(), "point100=120=100,point500=500=500");
        SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
            public void onBillingSuccess(String itemCode) { show("callback", "onBillingSuccess(\"" + itemCode + "\")"); }
            public void onBillingFailed(String message) { show("callback", "onBillingFailed(\"" + message + "\")"); }
        });
        SyronorBilling billing = new SyronorBilling(game, SyronorBilling.MARKET_SYRONOR, 13000, false);
        billing.requestBilling(new String[]{"point100", "point500", "item_sword"});
        // `requestBilling` only starts the screen; the intent is taken here and the screen built
        // from it, so it gets the same extras.
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The controller is kept so the screen can later be paused and resumed like a real return
        // from the browser.
        ActivityController<SyronorBillingBaseActivity> screen = Robolectric.buildActivity(SyronorBillingBaseActivity.class, intent).setup();
        idleFor(1000);
        // The latest alert dialog is the list `showBillingList()` built after the items arrived.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        show("list", Arrays.toString(shadowOf(list).getItems()));

        step("Pick point100: nothing is paid yet, so the web store opens in the browser");
        // Index 0 is the first row of the offered list, which leaves out items filtered by
        // availability, validity or point room, not the first requested code.
        shadowOf(list).clickOnItem(0);
        idleFor(1000);
        show("browser", shadowOf(screen.get()).getNextStartedActivity().getDataString());

        step("The web store stand-in records the payment; the player comes back to the billing screen");
        server.pay(game.getPackageName(), SyronorServerVerifier.getPurchaseID(game), 100, "DATAOK1sword", null);
        // `pause().resume()` makes the screen call `observer.onResume()` again, as coming back
        // from the browser would.
        screen.pause().resume();
        idleFor(1000);
        show("toast", ShadowToast.getTextOfLatestToast());
        show("back to", String.valueOf(shadowOf(screen.get()).getNextStartedActivity()));

        step("requestRestore(): nothing new on the store");
        billing.requestRestore();
        // The restore request carries no `ITEM_ID` extra, so the screen `follow()` builds runs in
        // restore mode.
        follow(game);
        idleFor(1000);

        step("getPoint() and getEntitledItem()");
        show("points", String.valueOf(billing.getPoint()));
        // `getEntitledItem` is static and reads from the context it is given, not from this
        // `billing` object.
        show("items", String.valueOf(SyronorBilling.getEntitledItem(game)));
    }

    private void googlePlay(UnityPlayerActivity game, PublisherServer server) throws Exception {
        step("SyronorBilling on MARKET_GOOGLE_PLAY, the Play Store stand-in selling point100 for $1.20");
        InAppBillingService play = new InAppBillingService();
        play.addProduct("point100", "$1.20");
        // The bind intent names the Play package explicitly, because Android rejects `bindService`
        // calls with implicit intents.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "com.android.vending";
        // Without this resolve entry the bind intent would resolve to nothing, so the library
        // would not find the Play service.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(bind, resolve);
        // Any `bindService` with this intent now connects to the local `InAppBillingService`
        // object under this component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), play);
        // The app's meta-data gets the service's public key under "android.publickey", so the key
        // the library reads matches the signer.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("android.publickey", play.getPublicKey());
        server.setItems(game.getPackageName(), "point100=120=100,item_sword=800=0");
        SyronorBilling billing = new SyronorBilling(game, SyronorBilling.MARKET_GOOGLE_PLAY, 13000, false);
        billing.requestBilling(new String[]{"point100"});
        // Building the screen runs `GplayBillingObserver.initializeBilling()`, which starts the
        // price query that `runPlay` answers next.
        Activity screen = follow(game);
        // This first round returns the item list, so the observer fills in the Play prices and
        // shows the list.
        runPlay(screen);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        show("list with Play's prices", Arrays.toString(shadowOf(list).getItems()));

        step("Pick point100: the Play Store answers unpaid");
        shadowOf(list).clickOnItem(0);
        // The second round carries the purchase answer back into the screen's `onActivityResult`.
        runPlay(screen);
        show("points", String.valueOf(billing.getPoint()));
    }

    /** Runs the syronorBillingV3Act the billing screen started, then hands its result back. */
    private static void runPlay(Activity screen) throws Exception {
        // The most recent `startActivityForResult` of the screen is the `syronorBillingV3Act`
        // request that `BillingV3Main` made.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity act = Robolectric.buildActivity(syronorBillingV3Act.class, started).setup().get();
        // Polls until the activity finishes, for at most 500 rounds of roughly 20 ms or more each,
        // so about ten seconds at least.
        for (int i = 0; i < 500 && !act.isFinishing(); i++) {
            idleFor(20);
        }
        show("syronorBillingV3Act answered", shadowOf(act).getResultIntent().getStringExtra("RESPONS"));
        // `receiveResult` hands the code and intent to the screen's `onActivityResult`, as Android
        // does when the started activity finishes.
        shadowOf(screen).receiveResult(started, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
    }

    /** Builds the activity that from started, if any, and prints its name. */
    private static Activity follow(Activity from) throws Exception {
        // Idles first, so a `startActivity` posted from a background callback has happened before
        // the next started intent is read.
        idleFor(200);
        Intent next = shadowOf(from).getNextStartedActivity();
        show("started", String.valueOf(next));
        // A browser `VIEW` intent has no component and gives `null` here rather than an activity.
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /** Creates, starts and resumes the activity that intent names, as Android would. */
    private static Activity start(Intent intent) throws Exception {
        // The class is loaded by the component's name; `asSubclass` throws when that class is not
        // an `Activity`.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void showDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A `null` latest dialog fails the `instanceof` test, so nothing is printed when no alert
        // was shown.
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            // The standard message view can be absent, for example on a list dialog, so a `null`
            // one prints as an empty message.
            TextView message = alert.findViewById(android.R.id.message);
            show("dialog", shadowOf(alert).getTitle() + ": " + (message == null ? "" : message.getText()));
        }
    }

    /** Lets background work finish and runs what it posted to the main thread. */
    private static void idleFor(long millis) throws InterruptedException {
        // The loop runs at least once even for zero milliseconds; `idleFor(1000)` makes about 50
        // rounds.
        long end = System.currentTimeMillis() + millis;
        do {
            // The sleep gives background threads time to post results before the main looper is
            // drained.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    private static void step(String text) {
        System.out.println("\n== " + text);
    }

    private static void show(String what, String text) {
        System.out.println("   " + what + ": " + text);
    }
}
