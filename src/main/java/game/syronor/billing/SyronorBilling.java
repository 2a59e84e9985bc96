/*
 * Keeps the app's billing state in one private SharedPreferences file named by PREFERENCE_NAME:
 * the point balance as AES-encrypted, Base64 key and value, purchased item codes, the chosen
 * market, max and monthly point figures, a debug flag and the last server time. requestBilling and
 * requestRestore first resolve the market, then start SyronorBillingBaseActivity with the item
 * codes, the caller's class name and the market as extras. Every point read or write runs
 * migratePointValue first, so a legacy plain integer balance is folded into the encrypted entry
 * before use. enforceEncrypt, orientation and callback are static, so all instances and the
 * activity share them.
 */
package game.syronor.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SyronorBilling {
    /**
     * Source of every SharedPreferences lookup; the static helpers take a Context argument
     * instead.
     */
    protected Context context;
    public static final String PREFERENCE_NAME = "SyronorBilling";
    public static final int MARKET_PACKAGE_AUTO = 0;
    public static final int MARKET_GOOGLE_PLAY = 1;
    public static final int MARKET_SYRONOR = 2;
    public static final int MARKET_AMAZON = 3;

    /**
     * Returned by getMaxPoint when no MAX_POINT has been stored.
     */
    public static final int DEFAULT_MAX_POINT = 13000;
    /**
     * Static and set through setCallback, so one listener is shared by the whole process.
     */
    static SyronorBillingCallback callback;
    public static final String TAG = "SyronorBilling";

    /**
     * Stores only the context; market, max point and debug flag keep whatever is already saved.
     */
    public SyronorBilling(Context context) {
        this.context = context;
    }

    public SyronorBilling(Context context, int market, int maxPoint, boolean isDebug) {
        this(context, market, maxPoint, isDebug, false);
    }

    /**
     * Writes market, max point and debug flag to preferences at once, and sets the static
     * enforceEncrypt, which affects every instance.
     */
    public SyronorBilling(Context context, int market, int maxPoint, boolean isDebug, boolean enforceEncrypt) {
        this.context = context;
        setMarket(market);
        setMaxPoint(maxPoint);
        setIsDebug(isDebug, context);

        SyronorBilling.enforceEncrypt = enforceEncrypt;
    }

    public void setEnforceEncrypt(boolean value) {
        SyronorBilling.enforceEncrypt = value;
    }

    /**
     * checkMarket runs first so the MARKET extra holds a resolved value of 1, 2 or 3 and never
     * MARKET_PACKAGE_AUTO.
     */
    public void requestBilling(String [] items) {
        Log.d(TAG, "requestBillingの最初");
        checkMarket();
        Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ITEM_ID", items);
        intent.putExtra("CLASS_NAME", context.getClass().getName());
        intent.putExtra("MARKET", getMarket());
        Log.d(TAG, "startActivityで購入画面に遷移します");
        context.startActivity(intent);
    }

    /**
     * Same launch as requestBilling but with no ITEM_ID extra, so the activity receives no item
     * list.
     */
    public void requestRestore() {
        checkMarket();
        Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CLASS_NAME", context.getClass().getName());
        intent.putExtra("MARKET", getMarket());
        Log.d(TAG, "startActivityで復元画面に遷移します");
        context.startActivity(intent);
    }

    /**
     * 購入済みのアイテムをHashSetで取得
     */
    static public HashSet<String> getEntitledItem(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Items are kept as one comma-joined string; with nothing stored, split returns a single
        // empty string, so the set then holds "".
        String stock = preference.getString("ENTITLED_ITEM", "");
        HashSet<String> Items = new HashSet<String>();
        for (String Item : stock.split(",")) {
            Items.add(Item);
        }
        return Items;
    }

    /**
     * 購入済みのアイテム情報を保持リストに追加する
     */
    public static void appendEntitledItem(String [] items, Context context) {
        HashSet<String> currentItems = getEntitledItem(context);
        for (String item: items) {
            currentItems.add(item);
        }
        // Joins without a trailing comma: the loop breaks right after the last key, so {a, b}
        // becomes "a,b" in HashSet iteration order.
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        for (String key : currentItems) {
            buffer.append(key);
            if (++count == currentItems.size()) {
                break;
            }
            buffer.append(",");
        }
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("ENTITLED_ITEM", buffer.toString());
        // commit writes synchronously, so a following getEntitledItem sees the new list.
        editor.commit();
    }

    /**
     * Key bytes for both encrypt and decrypt; because the preference key itself is encrypted,
     * changing these bytes leaves the stored balance under a key no lookup finds, and getPoint
     * then reads 0.
     */
    public static final byte [] SECRET_KEY = "REPLACE_WITH_KEY".getBytes();
    /**
     * When true, migratePointValue returns at once and a legacy plain "POINT" entry is left
     * unread.
     */
    private static boolean enforceEncrypt = false;

    public int getPoint() {
        migratePointValue(context);
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The lookup key is the encrypted text of "POINT", so this relies on encrypt giving the
        // same output for the same input.
        String point = preference.getString(encrypt("POINT"), "");
        if (point.equals("")) {
            return 0;
        } else {
            // A failed decrypt returns "Error", which parseInt rejects with NumberFormatException.
            return Integer.parseInt(decrypt(point));
        }
    }

    /**
     * Overwrites the balance outright without reading the old value.
     */
    public void setPoint(int point) {
        migratePointValue(context);
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(encrypt("POINT"), encrypt(String.valueOf(point)));
        editor.commit();
    }

    /**
     * Adds by subtracting a negative: appendPoint(100) on a balance of 500 calls usePoint(-100),
     * giving 500 - (-100) = 600.
     */
    public int appendPoint(int point) {
        return usePoint(-point);
    }

    /**
     * Static form for callers holding only a Context, such as the point restore dialog.
     */
    protected static int appendPoint(int point, Context context) {
        return usePoint(-point, context);
    }

    public int usePoint(int point) {
        return usePoint(point, context);
    }

    /**
     * Synchronized on the class, so concurrent read-modify-write calls in one process do not lose
     * updates; the result can go negative, e.g. usePoint(300) on 200 stores and returns -100.
     */
    protected static synchronized int usePoint(int point, Context context) {
        migratePointValue(context);
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String point_str = preference.getString(encrypt("POINT"), "");
        int currentPoint = 0;
        if (!point_str.equals("")) {
            currentPoint = Integer.parseInt(decrypt(point_str));
        }

        currentPoint -= point;
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(encrypt("POINT"), encrypt(String.valueOf(currentPoint)));
        editor.commit();

        return currentPoint;
    }

    /**
     * Moves a legacy integer "POINT" entry into the encrypted string entry and deletes the plain
     * one in the same commit.
     */
    static protected synchronized void migratePointValue(Context context) {
        if (enforceEncrypt) {
            return;
        }
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preference.contains("POINT")) {
            SharedPreferences.Editor editor = preference.edit();
            int point = preference.getInt("POINT", 0);
            // Any encrypted balance already present is replaced by the legacy value.
            editor.putString(encrypt("POINT"), encrypt(String.valueOf(point)));
            editor.remove("POINT");
            editor.commit();
        }
    }

    /**
     * Falls back to MARKET_PACKAGE_AUTO when nothing has been saved.
     */
    public synchronized int getMarket() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preference.getInt("MARKET", MARKET_PACKAGE_AUTO);
    }

    /**
     * Returns the value read back after the commit.
     */
    public synchronized int setMarket(int market) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("MARKET", market);
        editor.commit();

        return preference.getInt("MARKET", MARKET_PACKAGE_AUTO);
    }

    public void checkMarket() {
        int market = getMarket();
        //0MARKET_PACKAGE_AUTOならパッケージを自動判定
        if ((market == MARKET_PACKAGE_AUTO && context.getPackageName().contains("teikoku")) || market == MARKET_SYRONOR) {
            setMarket(MARKET_SYRONOR);
        } else if ((market == MARKET_PACKAGE_AUTO && context.getPackageName().contains("amazon")) || market == MARKET_AMAZON) {
            setMarket(MARKET_AMAZON);
        } else {
            //それ以外はMARKET_GOOGLE_PLAY
            setMarket(MARKET_GOOGLE_PLAY);
        }
    }

    public synchronized int getMaxPoint() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preference.getInt("MAX_POINT", DEFAULT_MAX_POINT);
    }

    public synchronized int setMaxPoint(int maxPoint) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("MAX_POINT", maxPoint);
        editor.commit();

        return preference.getInt("MAX_POINT", DEFAULT_MAX_POINT);
    }

    static protected int getMonthlyLimit(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when no limit has been stored.
        return preference.getInt("MONTHLY_LIMIT", 0);
    }

    static protected void setMonthlyLimit(int monthlyLimit, Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("MONTHLY_LIMIT", monthlyLimit);
        editor.commit();
    }

    static protected void handleServerTime(Date serverTime, Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // 0 when nothing is stored, which maps to a 1970 date whose month and year differ from any
        // current server time, so the first call always resets the monthly total.
        long beforeDate = preference.getLong("SERVER_TIME", 0);

        Calendar oldServerDate = Calendar.getInstance();
        oldServerDate.setTime(new Date(beforeDate));
        Calendar newServerDate = Calendar.getInstance();
        newServerDate.setTime(serverTime);

        SharedPreferences.Editor editor = preference.edit();
        // Both month and year are compared, because the same month in a different year must also
        // start a new monthly total.
        if ((oldServerDate.get(Calendar.MONTH) != newServerDate.get(Calendar.MONTH)) ||
                (oldServerDate.get(Calendar.YEAR) != newServerDate.get(Calendar.YEAR))) {
            setMonthlyPoint(0, context);
        }
        // The new time is saved whether or not a reset happened.
        editor.putLong("SERVER_TIME", serverTime.getTime());
        editor.commit();
    }

    static protected void appendMonthlyPoint(int point, Context context) {
        // Read-add-write: with 100 stored, appendMonthlyPoint(50) stores 150.
        setMonthlyPoint(point + getMonthlyPoint(context), context);
    }

    static protected void setMonthlyPoint(int monthlyPoint, Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("MONTHLY_POINT", monthlyPoint);
        editor.commit();
    }

    public static int getMonthlyPoint(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preference.getInt("MONTHLY_POINT", 0);
    }

    /**
     * Read back by getIsDebug, which the point restore dialog uses to pick its test URL.
     */
    static protected void setIsDebug(boolean isDebug, Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("KB_IS_DEBUG", isDebug);
        editor.commit();
    }

    static protected boolean getIsDebug(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preference.getBoolean("KB_IS_DEBUG", false);
    }

    /**
     * Static, so a value set once holds for every later billing screen in the process.
     */
    private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public static void setOrientation(int orientation) {
        // Only portrait, landscape and unspecified are accepted; any other value is logged and the
        // old setting stays.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            SyronorBilling.orientation = orientation;
        } else {
            Log.e(TAG, "SetOrientationはPortraitかLandscapeしか設定できません");
        }
    }

    public static int getOrientation() {
        return orientation;
    }

    public static final void clearAllData(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Removes every entry in the file, including balance, entitlements and market, so the next
        // checkMarket resolves again from AUTO.
        preference.edit().clear().commit();
    }

    public static void setCallback(SyronorBillingCallback callback) {
        SyronorBilling.callback = callback;
    }
    public interface SyronorBillingCallback {
        void onBillingSuccess(String itemCode);
        void onBillingFailed(String message);
    }

    //******************************
    //  暗号化、復号化
    //******************************
    private static String encrypt(String source) {
        // Encrypts with SECRET_KEY as an AES key and returns the bytes as Base64 text; on any
        // exception it returns the literal "Error".
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(source.getBytes());
            // NO_WRAP keeps the text free of line breaks and matches the NO_WRAP decode in
            // decrypt.
            byte[] base64encrypted = Base64.encode(encrypted, Base64.NO_WRAP);

            return new String(base64encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return "Error";
        }
    }

    private static String decrypt(String source) {
        // Reverses encrypt: Base64-decode, then AES-decrypt with the same key; any failure yields
        // "Error".
        try {
            byte[] base64encrypted = Base64.decode(source.getBytes(), Base64.NO_WRAP);
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(base64encrypted);

            return new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return "Error";
        }
    }

    //******************************
    //  ブラックリスト関連
    //******************************
    private static HashSet<String> getInstalledPackage(Context context) {
        // Collects only package names, so lookups in checkBlacklistPackage are set membership
        // tests.
        HashSet<String> installedPackages = new HashSet<String>();

        List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app: installedApps) {
            installedPackages.add(app.packageName);
        }
        return installedPackages;
    }

    /**
     * Returns true as soon as any package in the fixed list, which holds one name, is installed.
     */
    static protected boolean checkBlacklistPackage(Context context) {
        List<String> blacklist = Arrays.asList(
                "cc.madkite.freedom"
        );

        HashSet<String> installedPackages = getInstalledPackage(context);

        for (String packageName: blacklist) {
            if (installedPackages.contains(packageName)) {
                return true;
            }
        }
        return false;
    }
}
