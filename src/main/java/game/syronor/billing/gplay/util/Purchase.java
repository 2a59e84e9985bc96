package game.syronor.billing.gplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase the Play Store holds: its signed JSON and what IabHelper and its callers read from it. */
public class Purchase {
    String mSku;
    long mPurchaseTime;
    String mToken; // 消費に使う
    String mOriginalJson;
    String mSignature;

    /**
     * Missing fields read as an empty string or 0; only malformed JSON throws. The JSON and
     * signature are kept exactly as received.
     */
    Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
        mOriginalJson = json;
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
