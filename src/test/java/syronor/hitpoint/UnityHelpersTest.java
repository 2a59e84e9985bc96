/*
 * Checks two Unity helpers: ShowToast cancels its previous toast before showing a new one, and
 * LocaleManager.SetLocale changes the resource configuration of UnityPlayer.currentActivity while
 * leaving Locale.getDefault() unchanged.
 */
package syronor.hitpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import syronor.hitpoint.locale_lib.LocaleManager;
import syronor.hitpoint.viator.ShowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityHelpersTest {

    @Test
    public void showToastReplacesTheLastToast() {
        UnityPlayerActivity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        ShowToast.Show(game, "first");
        Toast first = ShadowToast.getLatestToast();
        ShowToast.Show(game, "second");
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, ShadowToast.getLatestToast());
        // The first toast is cancelled, not left showing under the second.
        assertTrue(shadowOf(first).isCancelled());
    }

    @Test
    public void setLocaleChangesTheCurrentActivityOnly() {
        // The default starts as English, so a ja configuration can only have come from SetLocale.
        Locale.setDefault(Locale.ENGLISH);
        Robolectric.setupActivity(UnityPlayerActivity.class);
        LocaleManager.SetLocale("ja");
        assertEquals("ja", UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
    }
}
