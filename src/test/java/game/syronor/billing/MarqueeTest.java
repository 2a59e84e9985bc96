/*
 * Checks that a Marquee, once its inflation callback runs, shows one line and ellipsizes as a
 * marquee; onFinishInflate is called directly because nothing inflates it.
 */
package game.syronor.billing;

import static org.junit.Assert.assertEquals;

import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarqueeTest {

    @Test
    public void scrollsOnOneLineAfterInflation() {
        Marquee marquee = new Marquee(RuntimeEnvironment.getApplication());
        marquee.onFinishInflate();
        assertEquals(1, marquee.getMaxLines());
        assertEquals(TextUtils.TruncateAt.MARQUEE, marquee.getEllipsize());
    }
}
