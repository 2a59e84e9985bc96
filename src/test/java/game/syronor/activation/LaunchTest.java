/*
 * Robolectric tests of the game's launch path: the start activity either opens the game, opens
 * TstoreActivation, or shows an update dialog driven by a local PublisherServer. setUp starts the
 * server and clears the shared container's check flag; tearDown stops the server and restores the
 * uncaught exception handler saved at construction, since one test replaces it. Helpers drain the
 * main looper, wait until the launcher starts an activity or shows a dialog, and check a dialog's
 * title, message and positive button text.
 */
package game.syronor.activation;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import example.publisher.PublisherServer;
import game.syronor.activation.SyronorContainer.Market;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * One shared instance across tests, so each test sets mTstoreCheck itself.
     */
    private final SyronorContainer c = SyronorContainer.getInstance();
    private PublisherServer server;
    /**
     * Captured at construction so tearDown can undo the replacement made in
     * versionCheckDecidesTheStart.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() {
        c.mTstoreCheck = false;
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void tstoreRefusesAndTheGameNeverStarts() {
        // With the check flag false the launcher starts TstoreActivation rather than the game.
        SyronorStartActivity l = Robolectric.setupActivity(SyronorStartActivity.class);
        Intent arm = shadowOf(l).getNextStartedActivity();
        assertEquals(TstoreActivation.class.getName(), arm.getComponent().getClassName());
        TstoreActivation t = Robolectric.buildActivity(TstoreActivation.class, arm).setup().get();
        idle();
        // Activation fails here, first with a toast and then with a quit dialog.
        assertEquals(t.getString(R.string.ka_tstore_auth_error), ShadowToast.getTextOfLatestToast());
        click(dialog(t, R.string.ka_failed, R.string.ka_failed_message, R.string.ka_quit_button), BUTTON_POSITIVE);
        // Quitting finishes the screen, leaves the flag false and starts nothing from either
        // activity.
        assertTrue(t.isFinishing());
        assertFalse(c.mTstoreCheck);
        assertNull(shadowOf(t).getNextStartedActivity());
        assertNull(shadowOf(l).getNextStartedActivity());
        // Removing the active network makes a second run report the no-internet toast instead.
        shadowOf((ConnectivityManager) t.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(TstoreActivation.class, arm).setup();
        idle();
        assertEquals(t.getString(R.string.ka_tstore_no_internet_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionCheckDecidesTheStart() throws Exception {
        c.mTstoreCheck = true;
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // With the flag set and no newer version on the server, the game starts directly.
        assertGame(launch(null));
        RuntimeException crash = new RuntimeException();
        // The crash reaching the list shows that the handler in place after launch is still the
        // test's own.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Arrays.asList(crash), crashes);
        // A newer version with the flag true: the dialog hides its negative button, and its
        // positive button opens the store page and finishes the launcher without starting the
        // game.
        server.setLatestVersion(2, "https://store.example/app", true);
        SyronorStartActivity l = launch(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アプリ更新", shadowOf(d).getTitle());
        assertTrue(shadowOf(d).getMessage().toString().contains("最新版をインストール"));
        assertEquals(View.GONE, d.getButton(BUTTON_NEGATIVE).getVisibility());
        click(d, BUTTON_POSITIVE);
        Intent view = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/app", view.getDataString());
        assertNull(shadowOf(l).getNextStartedActivity());
        assertTrue(l.isFinishing());
        // With the flag false the dialog asks instead, and its negative button goes on to the
        // game.
        server.setLatestVersion(2, "https://store.example/app", false);
        l = launch(null);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("ダウンロードしますか"));
        click(d, BUTTON_NEGATIVE);
        assertGame(l);
        // Even after this start and stop of the publisher server, a launch still ends in the game.
        PublisherServer.start().stop();
        assertGame(launch(null));
    }

    @Test
    public void containerRules() throws Exception {
        // Market.Disabled authorizes at once; Market.Android does not, and authorize then ends in
        // the quit dialog.
        Activity a = Robolectric.setupActivity(UnityPlayerActivity.class);
        c.init(a, Market.Disabled);
        assertTrue(c.isAuthorized());
        c.init(a, Market.Android);
        assertFalse(c.isAuthorized());
        c.authorize();
        click(dialog(a, R.string.ka_failed, R.string.ka_failed_message, R.string.ka_quit_button), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        c.mTstoreCheck = true;
        a = Robolectric.setupActivity(UnityPlayerActivity.class);
        // With the flag set, the success callback shows a proceed dialog whose button finishes the
        // activity and starts the launcher, which reaches the game.
        SyronorContainer.syronorCallback.onSuccessDialog(a);
        click(dialog(a, R.string.ka_success, R.string.ka_success_dialog, R.string.ka_proceed), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertGame(launch(shadowOf(a).getNextStartedActivity()));
    }

    /**
     * Drains the main looper every 20 ms until the launcher has started an activity or shows a
     * dialog, failing after ten seconds; the real sleeps give work off the main thread time to
     * finish.
     */
    private static SyronorStartActivity launch(Intent i) throws InterruptedException {
        SyronorStartActivity l = Robolectric.buildActivity(SyronorStartActivity.class, i).setup().get();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // peek leaves the started intent for the caller's getNextStartedActivity.
            if (shadowOf(l).peekNextStartedActivity() != null || d != null && d.isShowing()) return l;
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    /**
     * Consumes the next started intent and checks that it targets the game activity.
     */
    private static void assertGame(Activity l) {
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks the latest dialog's texts against string resources and returns it for clicking.
     */
    private static AlertDialog dialog(Activity a, int title, int message, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(title), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(message), shadowOf(d).getMessage().toString());
        assertEquals(a.getString(button), d.getButton(BUTTON_POSITIVE).getText().toString());
        return d;
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs the main looper so the click's handlers finish before the next assertion.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
