// Stand-in for the Market billing (v1) service of the Play Store (outside code), bound with the
// action com.android.vending.billing.MarketBillingService.BIND. v1 billing is no longer served,
// so every request is answered RESPONSE_CODE 3 (RESULT_BILLING_UNAVAILABLE): nothing is bought.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    @Override
    public IBinder onBind(Intent intent) {
        return new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return response;
            }
        };
    }
}
