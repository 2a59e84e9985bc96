package game.syronor.billing.gplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One product's details from the Play Store. */
public class SkuDetails {
    String mSku;
    String mPrice;

    /**
     * Parses one product's JSON; optString turns missing fields into empty strings instead of
     * errors.
     */
    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getPrice() { return mPrice; }
}
