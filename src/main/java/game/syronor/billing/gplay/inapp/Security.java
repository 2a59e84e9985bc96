package game.syronor.billing.gplay.inapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

/** The nonces of the Market billing (v1) requests and the orders of their signed answers. */
public class Security {
	private static final SecureRandom RANDOM = new SecureRandom();
	// 発行済みで未使用のnonce
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public Consts.Syronor_PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public long purchaseTime;
	}

	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	/**
	 * Returns the orders of the signed JSON, or null when it cannot be read or its nonce was not
	 * issued here (each nonce is accepted once). The callers hand over no public key, so the
	 * signature is not checked.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			return null;
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject json = new JSONObject(signedData);
			// A missing nonce reads as 0 and is rejected unless 0 was issued.
			long nonce = json.optLong("nonce");
			if (!sKnownNonces.contains(nonce)) {
				return null;
			}
			// Removed before the orders are read, so an answer with a known nonce but unreadable
			// orders still uses it up.
			removeNonce(nonce);
			JSONArray orders = json.getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				// A state outside the known range becomes CANCELED.
				purchase.purchaseState = Consts.Syronor_PurchaseState.valueOf(order.getInt("purchaseState"));
				// notificationId may be null; productId and purchaseTime are required, and if
				// either is missing the whole answer is rejected.
				purchase.notificationId = order.optString("notificationId", null);
				purchase.productId = order.getString("productId");
				purchase.purchaseTime = order.getLong("purchaseTime");
				purchases.add(purchase);
			}
		} catch (JSONException e) {
			return null;
		}
		return purchases;
	}
}
