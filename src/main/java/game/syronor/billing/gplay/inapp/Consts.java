/*
 * Response codes and purchase states of Market in-app billing version 1, where each answer carries
 * a number that `valueOf(int)` maps to the constant at that ordinal.
 */
package game.syronor.billing.gplay.inapp;

/**
 * The Market billing (v1) codes, in the Market's order.
 */
public class Consts {

	public enum Syronor_ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		// 範囲外の番号はRESULT_ERROR
		public static Syronor_ResponseCode valueOf(int index) {
			Syronor_ResponseCode[] values = Syronor_ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			// For example, 1 gives `RESULT_USER_CANCELED` and 7 gives `RESULT_ERROR`.
			return values[index];
		}
	}

	public enum Syronor_PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * This overloads the enum's `valueOf(String)`, which still exists; out-of-range numbers
		 * such as 3 or -1 give `CANCELED`.
		 */
		public static Syronor_PurchaseState valueOf(int index) {
			Syronor_PurchaseState[] values = Syronor_PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
