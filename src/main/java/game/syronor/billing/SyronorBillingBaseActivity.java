/*
 * Billing screen that a `SyronorBilling` request opens. `onCreate` builds one SKU per requested
 * code from the app's item arrays, or enters restore mode when no codes are given, then picks the
 * Google Play or the `MARKET_SYRONOR` observer and starts it. The observer calls back into
 * `showBillingList()`, `handleBillingError()`, `onSuccess()` and `showToast()`. Both ends report
 * to the static `SyronorBilling.callback` and then close the screen, bringing the activity named
 * in the `CLASS_NAME` extra to the front.
 */
package game.syronor.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The billing screen that SyronorBilling starts: it lists the requested items, buys the chosen one
 * through the observer of the market in the MARKET extra, and reports to the game's callback.
 */
public class SyronorBillingBaseActivity extends FragmentActivity
        implements SyronorDialogFragment.SyronorDialogListener {
    private static final String TAG = "SyronorBillingBase";
    private static final int ERROR_DIALOG_ID = 1;

    /**
     * The observers read and update these SKUs; Google Play writes its price strings into them.
     */
    public List<SyronorSku> skuList = new ArrayList<SyronorSku>();
    public String pointUnitFront;
    public String pointUnit;

    private BillingObserverBase observer;
    private boolean restore;
    private boolean finishOnClose;
    private String errorCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `UNSPECIFIED` keeps the system's orientation, so a fixed one is set only when
        // `SyronorBilling` asks for it.
        if (SyronorBilling.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(SyronorBilling.getOrientation());
        }
        setContentView(R.layout.billing);
        pointUnitFront = getString(R.string.kb_point_unit_front);
        pointUnit = getString(R.string.kb_point_unit);

        if (SyronorBilling.checkBlacklistPackage(this)) {
            // Returning here leaves `observer` as `null`, which is why `onResume()` and
            // `onActivityResult()` check it.
            handleBillingError("BLACKLIST");
            return;
        }

        String[] items = getIntent().getStringArrayExtra("ITEM_ID");
        // With no `ITEM_ID` extra, `skuList` stays empty, which also tells the Google Play
        // observer not to ask for prices.
        restore = items == null;
        if (!restore) {
            Resources res = getResources();
            // The code, name and point arrays are read by one shared index, so they must list
            // items in the same order.
            List<String> codes = Arrays.asList(res.getStringArray(R.array.kb_item_code));
            String[] names = res.getStringArray(R.array.kb_item_name);
            int[] points = res.getIntArray(R.array.kb_item_point);
            for (String code : items) {
                int i = codes.indexOf(code);
                // A code missing from `kb_item_code` keeps the code as its name and gets 0 points.
                SyronorSku sku = new SyronorSku(code, i < 0 ? code : names[i], i < 0 ? 0 : points[i]);
                // アプリに定義されていないアイテムは購入できない
                sku.isValid = i >= 0;
                sku.pointString = pointUnitFront + sku.point + pointUnit;
                skuList.add(sku);
            }
        }

        // Only `MARKET_SYRONOR` selects the Syronor observer; a missing extra defaults to
        // `MARKET_PACKAGE_AUTO`, which, like any other value, selects Google Play.
        if (getIntent().getIntExtra("MARKET", SyronorBilling.MARKET_PACKAGE_AUTO) == SyronorBilling.MARKET_SYRONOR) {
            observer = new TeikokuBillingObserver(this);
        } else {
            observer = new GplayBillingObserver(this);
        }
        observer.initializeBilling();
        if (restore) {
            observer.startRestore();
        }
    }

    /**
     * Offers the items that are available, valid and would not take the wallet past the max point.
     */
    public void showBillingList() {
        // Restore mode shows no list, and a screen already closing by error must not open a
        // dialog.
        if (restore || isFinishing()) {
            return;
        }
        SyronorBilling billing = new SyronorBilling(this);
        // For example, a maximum of 1000 with 950 held leaves a room of 50, so a 100-point item is
        // not offered.
        int room = billing.getMaxPoint() - billing.getPoint();
        final List<SyronorSku> offered = new ArrayList<SyronorSku>();
        List<String> labels = new ArrayList<String>();
        for (SyronorSku sku : skuList) {
            if (sku.isAvailable && sku.isValid && sku.point <= room) {
                offered.add(sku);
                // Play's price string is shown when the observer set one; otherwise the yen price
                // is cut to a whole number, so 120.0 shows as "¥120".
                String price = sku.priceString != null ? sku.priceString : "¥" + (int) sku.price;
                labels.add(sku.title + " " + sku.pointString + " " + price);
            }
        }
        new AlertDialog.Builder(this)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // `which` indexes the offered list the labels came from, so filtered items
                        // cannot shift the choice.
                        observer.startBilling(offered.get(which).itemCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the list without a pick reports a user cancel and closes the
                        // screen.
                        handleBillingError("BILLINGERROR_USER_CANCELED");
                    }
                })
                .show();
    }

    /** Shows message; closing it ends the screen with code when finish is true. */
    public void showErrorDialog(String message, boolean finish, String code) {
        // Both values are stored for `onNegativeButton`, which reads them when the dialog is
        // closed.
        finishOnClose = finish;
        errorCode = code;
        SyronorDialogFragment.showDialog(
                SyronorDialogFragment.dialog(ERROR_DIALOG_ID, "", message, false, this), this);
    }

    public void handleBillingError(String code) {
        Log.d(TAG, "onBillingFailed " + code);
        // The callback is static and may be unset, in which case the error is only logged.
        if (SyronorBilling.callback != null) {
            SyronorBilling.callback.onBillingFailed(code);
        }
        close();
    }

    public void onSuccess(String code) {
        if (SyronorBilling.callback != null) {
            SyronorBilling.callback.onBillingSuccess(code);
        }
        close();
    }

    public void showToast(String message) {
        SyronorDialogFragment.showToast(message, this);
    }

    // 呼び出し元のアクティビティを前面に戻して終了
    private void close() {
        try {
            // The calling activity is reordered to the front rather than started anew; without a
            // `CLASS_NAME` extra the lookup throws and is only logged.
            Intent intent = new Intent(this, Class.forName(getIntent().getStringExtra("CLASS_NAME")));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "no calling activity: " + e);
        }
        // The screen finishes whether or not the calling activity could be brought back.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (observer != null) {
            observer.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (observer != null) {
            observer.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPositiveButton(int dialogId) {
        // Either button closes the error dialog in the same way.
        onNegativeButton(dialogId);
    }

    public void onNegativeButton(int dialogId) {
        // Only the error dialog with `finishOnClose` set ends the screen, reporting the stored
        // code to the game.
        if (dialogId == ERROR_DIALOG_ID && finishOnClose) {
            handleBillingError(errorCode);
        }
    }
}
