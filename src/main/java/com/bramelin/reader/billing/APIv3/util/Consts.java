/*
 * Holds shared constants for in-app billing: a debug flag, a request code, and the Google Play
 * package and bind action.
 */
package com.bramelin.reader.billing.APIv3.util;

public class Consts {

	public static final boolean DEBUG = true;

	public static final int RC_REQUEST = 10001;

	// Google Play package names and actions
	public static final String MARKET_BILLING_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION ="com.android.vending.billing.InAppBillingService.BIND";

}
