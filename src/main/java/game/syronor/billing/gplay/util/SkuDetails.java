package game.syronor.billing.gplay.util;

/** One product's details from the Play Store. */
public class SkuDetails {
    String mPrice;

    public String getPrice() { return mPrice; }
}
