/*
 * Keeps one purchase exactly as the billing service reported it: the raw signed JSON and its
 * signature, plus the fields parsed from that JSON. IabHelper builds it only after the signature
 * has verified, and the raw JSON and signature are what get sent on for server validation.
 */
package com.bramelin.reader.billing.APIv3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its signed JSON and the signature.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;

		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// The "token" key is used when present, otherwise "purchaseToken"; optString gives "" when
		// neither exists.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
