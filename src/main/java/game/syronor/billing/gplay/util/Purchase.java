package game.syronor.billing.gplay.util;

/** One purchase the Play Store holds. */
public class Purchase {
    String mSku;
    long mPurchaseTime;
    String mOriginalJson;
    String mSignature;

    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
