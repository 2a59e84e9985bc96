package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import example.publisher.PublisherServer;
import game.syronor.eula.EulaActivity;
import game.syronor.eula.R;
import game.syronor.eula.syronorEulaClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        PublisherServer server = PublisherServer.start();
        try {
            launch();
            game(server);
        } finally {
            server.stop();
        }
    }

    private void launch() throws Exception {
        step("Android starts the launcher SyronorStartActivity (authCode Tstore in the manifest)");
        Context app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show("launcher", String.valueOf(main));
        Activity launcher = start(main);
        Activity check = follow(launcher);
        idleFor(500);
        show("toast", ShadowToast.getTextOfLatestToast());
        showDialog();
        show("game started", String.valueOf(shadowOf(check).getNextStartedActivity()));
    }

    private void game(PublisherServer server) throws Exception {
        step("The game (Unity's activity, a stand-in here) starts and calls the library");
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        step("ShowToast.Show(game, \"Hello\") twice");
        ShowToast.Show(game, "Hello");
        ShowToast.Show(game, "Hello again");
        show("toast", ShadowToast.getTextOfLatestToast() + " (toasts shown: " + ShadowToast.shownToastCount() + ")");

        step("LocaleManager.SetLocale(\"ja\")");
        LocaleManager.SetLocale("ja");
        show("game's locale", UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0).toString());

        step("EulaActivity.showEula(game)");
        EulaActivity.showEula(game);
        Activity eula = follow(game);
        if (eula != null) {
            WebView webView = eula.findViewById(R.id.eula_webview);
            String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
            show("EULA text", html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            eula.findViewById(R.id.eula_bt_close).performClick();
            show("close returns to", String.valueOf(shadowOf(eula).getNextStartedActivity()));
        }

        step("new syronorEulaClass(game), the server holding EULA version 2");
        server.setEula(2, "<HTML>updated</HTML>");
        syronorEulaClass eulaClass = new syronorEulaClass(game);
        show("saved EULA version", eulaClass.EulaVerCheck() + ", update flag " + eulaClass.EulaUpCheck());
        idleFor(1000);
        show("after the server check", eulaClass.EulaVerCheck() + ", update flag " + eulaClass.EulaUpCheck());
    }

    /** Builds the activity that from started, if any, and prints its name. */
    private static Activity follow(Activity from) throws Exception {
        idleFor(200);
        Intent next = shadowOf(from).getNextStartedActivity();
        show("started", String.valueOf(next));
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /** Creates, starts and resumes the activity that intent names, as Android would. */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void showDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            TextView message = alert.findViewById(android.R.id.message);
            show("dialog", shadowOf(alert).getTitle() + ": " + (message == null ? "" : message.getText()));
        }
    }

    /** Lets background work finish and runs what it posted to the main thread. */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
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
