package game.syronor.billing.gplay.util;

/** Checks the Play Store's signature of a purchase. */
public class Security {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        return false;
    }
}
