package game.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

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
}
