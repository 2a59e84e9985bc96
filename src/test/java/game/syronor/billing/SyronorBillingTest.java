/*
 * Unit tests of SyronorBilling's stored state: clearAllData wipes points, ceiling and items; a
 * value under POINT is taken over and removed; entitled items never repeat; the monthly total
 * follows server time across months; checkMarket picks a market from the package name when none is
 * set.
 */
package game.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyronorBillingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clearAllDataEmptiesTheWallet() {
        SyronorBilling billing = new SyronorBilling(context, SyronorBilling.MARKET_SYRONOR, 500, false);
        billing.setPoint(300);
        SyronorBilling.appendEntitledItem(new String[]{"sword"}, context);
        SyronorBilling.clearAllData(context);
        assertEquals(0, billing.getPoint());
        assertEquals(SyronorBilling.DEFAULT_MAX_POINT, billing.getMaxPoint());
        assertFalse(SyronorBilling.getEntitledItem(context).contains("sword"));
    }

    @Test
    public void walletRules() {
        SyronorBilling billing = new SyronorBilling(context, SyronorBilling.MARKET_SYRONOR, 500, false);
        SharedPreferences prefs = context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A plain int under POINT is read once and then removed from the preferences.
        prefs.edit().putInt("POINT", 70).commit();
        assertEquals(70, billing.getPoint());
        assertFalse(prefs.contains("POINT"));
        billing.setPoint(100);
        // usePoint and appendPoint return the new balance: 100 - 30 = 70, then 70 + 50 = 120.
        assertEquals(70, billing.usePoint(30));
        assertEquals(120, billing.appendPoint(50));
        assertEquals(120, billing.getPoint());

        SyronorBilling.appendEntitledItem(new String[]{"a", "b"}, context);
        // b is added twice, yet the stored comma list holds it once.
        SyronorBilling.appendEntitledItem(new String[]{"b", "c"}, context);
        List<String> stored = Arrays.asList(prefs.getString("ENTITLED_ITEM", "").split(","));
        assertEquals(new HashSet<>(stored).size(), stored.size());
        assertTrue(SyronorBilling.getEntitledItem(context).containsAll(Arrays.asList("a", "b", "c")));

        SyronorBilling.appendMonthlyPoint(100, context);
        SyronorBilling.appendMonthlyPoint(20, context);
        assertEquals(120, SyronorBilling.getMonthlyPoint(context));
        // The first server time clears the 120 already counted; the 30 added afterwards survives a
        // later time in the same month, and a time in the next month clears it to 0.
        SyronorBilling.handleServerTime(new GregorianCalendar(2024, 0, 5).getTime(), context);
        SyronorBilling.appendMonthlyPoint(30, context);
        SyronorBilling.handleServerTime(new GregorianCalendar(2024, 0, 25).getTime(), context);
        assertEquals(30, SyronorBilling.getMonthlyPoint(context));
        SyronorBilling.handleServerTime(new GregorianCalendar(2024, 1, 1).getTime(), context);
        assertEquals(0, SyronorBilling.getMonthlyPoint(context));
    }

    @Test
    public void checkMarketByPackageName() {
        // Each case is preset market, package name and expected market: a preset 0 is replaced by
        // 2, 3 or 1 according to the name, while a nonzero preset is kept.
        String[][] cases = {{"0", "jp.teikoku.game", "2"}, {"0", "jp.amazon.game", "3"}, {"0", "jp.other.game", "1"},
                {"2", "jp.other.game", "2"}, {"1", "jp.teikoku.game", "1"}};
        for (final String[] c : cases) {
            // Wraps the context only to change the package name that checkMarket sees.
            SyronorBilling billing = new SyronorBilling(new ContextWrapper(context) {
                public String getPackageName() { return c[1]; }
            });
            billing.setMarket(Integer.parseInt(c[0]));
            billing.checkMarket();
            assertEquals(Integer.parseInt(c[2]), billing.getMarket());
        }
    }
}
