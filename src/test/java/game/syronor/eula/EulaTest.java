/*
 * Tests the EULA screen and the stored EULA versions. showEula starts EulaActivity, which shows
 * the text for the default locale in a WebView and, on close or Back, starts UnityPlayerActivity
 * and finishes. syronorEulaClass saves assets/eula.htm, or a newer text from the local
 * PublisherServer, into the SYRONOR_EULA preferences. Game lets a test swap in assets built from a
 * temporary zip, so the asset's version line can vary.
 */
package game.syronor.eula;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.unity3d.player.UnityPlayerActivity;

import example.publisher.PublisherServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    private PublisherServer server;
    private Game game;

    /** A game whose assets a test may replace. */
    public static class Game extends Activity {
        /**
         * Null keeps the activity's own assets; withAsset replaces them.
         */
        AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets == null ? super.getAssets() : assets;
        }
    }

    @Before
    public void setUp() {
        server = PublisherServer.start();
        game = Robolectric.setupActivity(Game.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showEulaShowsTheDeviceLanguageAndReturns() {
        Activity caller = Robolectric.setupActivity(UnityPlayerActivity.class);
        EulaActivity.showEula(caller);
        Intent i = shadowOf(caller).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), i.getComponent().getClassName());
        // FLAG_ACTIVITY_NO_HISTORY is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, i.getFlags());
        EulaActivity.bootActClass = null; // as after the system restarted the process
        // A Japanese default locale selects the Japanese text and button label; the US locale
        // later selects the English text.
        Locale.setDefault(Locale.JAPAN);
        EulaActivity e = Robolectric.buildActivity(EulaActivity.class, i).setup().get();
        String html = shown(e);
        assertTrue(html.contains("利用規約") && !html.contains("License"));
        Button close = e.findViewById(R.id.eula_bt_close);
        assertEquals("閉じる", close.getText().toString());
        close.performClick();
        assertReturned(e);
        Locale.setDefault(Locale.US);
        e = Robolectric.buildActivity(EulaActivity.class, i).setup().get();
        html = shown(e);
        assertTrue(html.contains("End User License Agreement") && !html.contains("利用規約"));
        // Back is consumed (true) and returns the same way the close button does.
        assertTrue(e.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertReturned(e);
    }

    @Test
    public void eulaVersions() throws Exception {
        assertEquals("", EulaActivity.getEulaVer(game));
        syronorEulaClass eula = new syronorEulaClass(game);
        assertSaved(eula, "1", true);
        assertTrue(saved().getString("EULA_STRING", "").startsWith("<!-- eulalang=ja -->\n"));
        assertEquals("1", EulaActivity.getEulaVer(game));
        assertEquals(1, eula.EulaVerCheckNumber());
        eula.EulaUpCheckOK();
        assertFalse(eula.EulaUpCheck());
        eula.EulaUpCheckOKdelete();
        assertTrue(eula.EulaUpCheck());
        eula.EulaUpCheckOK();
        // The first line eulaver=N gives the version, and the rest, with a newline added, becomes
        // the stored text ("v3\n").
        withAsset("eulaver=3\nv3");
        assertSaved(eula, "3", true);
        assertEquals("v3\n", saved().getString("EULA_STRING", ""));
        eula.EulaUpCheckOK();
        withAsset("eulaver=2\nv2");
        assertSaved(eula, "3", false);
        assertEquals(3, eula.EulaVerCheckNumber());
        withAsset("eulaver=x\nbad");
        assertSaved(eula, "", true);
        assertEquals("bad\n", saved().getString("EULA_STRING", ""));
        assertEquals(0, eula.EulaVerCheckNumber());
    }

    /**
     * The local version is confirmed first, then the server offers version 5. The new object
     * fetches it in the background, and the loop idles for up to ten seconds until EulaUpCheck
     * turns true.
     */
    @Test
    public void serverEulaIsSaved() throws Exception {
        new syronorEulaClass(game).EulaUpCheckOK();
        server.setEula(5, "<HTML>v5</HTML>");
        syronorEulaClass eula = new syronorEulaClass(game);
        for (long end = System.currentTimeMillis() + 10000; !eula.EulaUpCheck(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals("5", eula.EulaVerCheck());
        assertEquals("<HTML>v5</HTML>\n", saved().getString("EULA_STRING", ""));
    }

    /**
     * Writes the text as assets/eula.htm in a temporary zip and points Game at it; constructing
     * syronorEulaClass then reads and saves it, and an older eula object sees the result through
     * the shared preferences.
     */
    private void withAsset(String text) throws Exception {
        File f = File.createTempFile("eula", ".apk");
        f.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("assets/eula.htm"));
            z.write(text.getBytes("UTF-8"));
        }
        game.assets = new AssetManager();
        game.assets.addAssetPath(f.getPath());
        new syronorEulaClass(game);
    }

    private static void assertSaved(syronorEulaClass eula, String ver, boolean flag) {
        assertEquals(ver, eula.EulaVerCheck());
        assertEquals(flag, eula.EulaUpCheck());
    }

    /**
     * The preferences file where the version and EULA_STRING are kept.
     */
    private SharedPreferences saved() {
        return game.getSharedPreferences("SYRONOR_EULA", Activity.MODE_PRIVATE);
    }

    /**
     * The data passed to the WebView's most recent loadDataWithBaseURL.
     */
    private static String shown(EulaActivity e) {
        return shadowOf((WebView) e.findViewById(R.id.eula_webview)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Returning means UnityPlayerActivity was started and the EULA activity is finishing.
     */
    private static void assertReturned(EulaActivity e) {
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
        assertTrue(e.isFinishing());
    }
}
