package com.bramelin.reader.billing;

/**
 * Constants shared by the billing classes.
 */
public class Consts {

	/**
	 * Request id for a request that got no id from the service. Only ids of 0 or more are kept.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	// Intent actions handled by handleCommand
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.bramelin.reader.billing.CONFIRM_NOTIFICATION";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.bramelin.reader.billing.GET_PURCHASE_INFORMATION";

	/**
	 * Response codes of the billing service. The ordinal is the numeric code the service sends.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * An unknown code gives RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * Purchase states. The ordinal is the numeric state in a transaction.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * An unknown state gives CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
