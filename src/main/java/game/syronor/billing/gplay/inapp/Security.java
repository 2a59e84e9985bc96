package game.syronor.billing.gplay.inapp;

import java.util.ArrayList;

/** The nonces of the Market billing (v1) requests and the orders of their signed answers. */
public class Security {

	public static class VerifiedPurchase {
		public Consts.Syronor_PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public long purchaseTime;
	}

	public static long generateNonce() {
		return 0;
	}

	public static void removeNonce(long nonce) {
	}

	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		return null;
	}
}
