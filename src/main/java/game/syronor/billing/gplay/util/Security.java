package game.syronor.billing.gplay.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks the Play Store's signature of a purchase. */
public class Security {
    /** SHA1withRSA over the purchase JSON with the app's X.509 public key (base64); false on any failure. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is the base64 of an X.509-encoded RSA key; a bad key, bad base64 or null
            // argument lands in the catch and reads as unverified.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The signature covers the UTF-8 bytes of the JSON exactly as received, so it must not
            // be re-serialized first.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
