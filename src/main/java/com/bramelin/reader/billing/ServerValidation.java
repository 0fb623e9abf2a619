/*
 * Sends JSON requests to a purchase-validation server and turns its replies into small response
 * objects. Each request method builds a JSONObject holding the device id, plus the receipt and
 * signature when checking a signature. It posts the object through doReq and passes the raw reply
 * to the matching parser. doReq catches every exception and returns null, so the parsers receive
 * whatever came back, and they signal bad input through null results or unvalidated defaults.
 */
package com.bramelin.reader.billing;

import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.Base64;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerValidation {
	/**
	 * The tag is taken from ServerPurchaseInfo, so this class logs under that name.
	 */
	static final String TAG = ServerPurchaseInfo.class.getSimpleName();

	/**
	 * Returns the raw reply, or null when the request throws anything; the exception is only
	 * logged.
	 */
	private String doReq(JSONObject json, String url) {
		String response = null;
		try {
			response = HttpConnection.billingRequest(json, url);
			Log.d(TAG, "Res string" + response);
		} catch (IllegalStateException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * The reply is expected to be a JSON array of product id strings. If adding the device id
	 * fails, the request is still sent.
	 */
	public ServerAccessResponse checkProductsPurchaseStates() {
		JSONObject json = new JSONObject();

		try {
			json.put("DeviceUUID", ReaderLibApplicationBase.getDeviceID());

		} catch (JSONException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}

		String response = doReq(json, VarsBase.inAppBilling_CheckProductsPurchaseStatesUrl);

		return parseServerResponseAboutIssueAccessFromServer(response);
	}

	/**
	 * Gets a ServerPurchaseInfo instance from a JSON encoded transaction.
	 * 
	 * @param JSONTransaction
	 *            the JSON-encoded transaction
	 * @return a ServerPurchaseInfo instance
	 */
	public ServerPurchaseInfo getServerPurchaseInfoForTransaction(JSONObject JSONTransaction) {
		try {

			// getInt, getString and getLong throw when their key is missing, so purchaseState,
			// productId, purchaseTime and expirationTime are required and their absence makes this
			// method return null. orderId defaults to "", and notificationId and developerPayload
			// default to null.
			Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(JSONTransaction.getInt("purchaseState"));
			String productId = JSONTransaction.getString("productId");
			long purchaseTime = JSONTransaction.getLong("purchaseTime");
			String orderId = JSONTransaction.optString("orderId", "");
			long expirationTime = JSONTransaction.getLong("expirationTime");

			String notificationId = null;
			if (JSONTransaction.has("notificationId")) {
				notificationId = JSONTransaction.getString("notificationId");
			}
			String developerPayload = JSONTransaction.optString("developerPayload", null);

			return new ServerPurchaseInfo(purchaseState, notificationId, productId, orderId, purchaseTime, developerPayload,
					expirationTime);
		} catch (JSONException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses the JSON response received from the validation server and extracts
	 * information found inside.
	 * 
	 * @param response
	 *            the JSON response string received from validation server
	 * @return the extracted information
	 */
	public ArrayList<ServerPurchaseInfo> parseServerResponse(String response) {
		// Returns null when the reply does not parse, when isRequestValid is not "true" (trimmed
		// and case-insensitive, so " TRUE " passes), or when "orders" is missing. An element that
		// is not an object is skipped. An object missing a required field adds a null entry, since
		// the transaction parser returns null for it.
		JSONObject JSONResponse = null;
		try {
			JSONResponse = new JSONObject(response);
		} catch (JSONException e2) {
			Log.d(TAG, "Error: " + e2.getMessage());
			e2.printStackTrace();
		}

		Boolean isRequestIsValid = false;
		if (JSONResponse != null) {
			try {
				isRequestIsValid = JSONResponse.getString("isRequestValid").trim().equalsIgnoreCase("true");
			} catch (JSONException e) {
				Log.d(TAG, "Error: " + e.getMessage());
				e.printStackTrace();
			}
		}

		// Only true when JSONResponse parsed, so it cannot be null inside this branch.
		if (isRequestIsValid) {
			JSONArray JSONOrders = JSONResponse.optJSONArray("orders");

			if (JSONOrders != null) {
				ArrayList<ServerPurchaseInfo> orders = new ArrayList<ServerPurchaseInfo>();
				for (int i = 0; i < JSONOrders.length(); i++) {
					try {
						orders.add(getServerPurchaseInfoForTransaction(JSONOrders.getJSONObject(i)));
					} catch (JSONException e) {
						Log.d(TAG, "Error: " + e.getMessage());
						e.printStackTrace();
					}
				}

				return orders;
			}
		}

		return null;
	}

	/**
	 * Collects each array element as a product id. A NullPointerException, such as one caused by a
	 * null reply, returns null. A JSONException keeps the ids read before the error and returns
	 * the response.
	 */
	public ServerAccessResponse parseServerResponseAboutIssueAccessFromServer(String response) {
		ServerAccessResponse validation = new ServerAccessResponse();
		validation.validatedProducts = new ArrayList<String>();
		try {
			JSONArray JSONResponse = new JSONArray(response);
			for (int i = 0; i < JSONResponse.length(); i++) {
				String productId = JSONResponse.getString(i);
				validation.validatedProducts.add(productId);
			}
		} catch (JSONException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		} catch (NullPointerException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			return null;

		}

		return validation;
	}

	/**
	 * Parses the JSON response received from the validation server and extract
	 * information found inside.
	 * 
	 * @param response
	 *            the Json-encoded response
	 * @return the extracted information
	 */
	public ServerValidationResponse parseServerResponseAboutSignatureValidation(String response) {
		// Status 0 means validated. Because Status is read first, a missing Status leaves
		// isValidated false and the id list empty. The ProductId value goes into
		// validatedNotificationIds.
		ServerValidationResponse validation = new ServerValidationResponse();
		validation.validatedNotificationIds = new ArrayList<String>();
		try {
			JSONObject JSONResponse = new JSONObject(response);
			validation.isValidated = JSONResponse.getInt("Status") == 0;
			String notificationId = JSONResponse.getString("ProductId");
			if (notificationId != null && !notificationId.isEmpty()) {
				validation.validatedNotificationIds.add(notificationId);
			} else {
				Log.e(TAG, "Empty product");
			}
		} catch (JSONException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}
		return validation;
	}

	/**
	 * Sends the Base64-encoded signed data and its signature to the validation
	 * server.
	 * 
	 * @param signedData
	 *            the signed purchase data
	 * @param signature
	 *            the signature of the signed data
	 * @return server validation response
	 */
	public ServerValidationResponse validateSignatureOnServer(String signedData, String signature) {
		JSONObject json = new JSONObject();

		try {
			json.put("DeviceUUID", ReaderLibApplicationBase.getDeviceID());

			// getBytes uses the platform default charset before Base64 encoding; the signature is
			// sent as it is.
			json.put("Receipt", Base64.encode(signedData.getBytes()));
			json.put("Signature", signature);
		} catch (JSONException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}

		String response = doReq(json, VarsBase.inAppBilling_SignatureValidationUrl);

		return parseServerResponseAboutSignatureValidation(response);
	}

	/*
	 * POJOs
	 */

	public class ServerAccessResponse {
		ArrayList<String> validatedProducts;

		public ArrayList<String> getValidatedProducts() {
			return validatedProducts;
		}

		public void setValidatedProducts(ArrayList<String> validatedProducts) {
			this.validatedProducts = validatedProducts;
		}

	}

	public class ServerValidationResponse {
		ArrayList<String> validatedNotificationIds;
		/**
		 * Stays false unless the signature parser reads a Status of 0.
		 */
		boolean isValidated = false;

		public ArrayList<String> getValidatedNotificationIds() {
			return validatedNotificationIds;
		}

		public boolean isValidated() {
			return isValidated;
		}

		public void setValidated(boolean isValidated) {
			this.isValidated = isValidated;
		}

		public void setValidatedNotificationIds(ArrayList<String> validatedNotificationIds) {
			this.validatedNotificationIds = validatedNotificationIds;
		}
	}

	/**
	 * Static, so parsers and callers can create it without a ServerValidation instance; all its
	 * fields are public and set once by the constructor.
	 */
	public static class ServerPurchaseInfo {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
		public long expirationTime;

		public ServerPurchaseInfo(Consts.PurchaseState purchaseState, String notificationId, String productId, String orderId,
				long purchaseTime, String developerPayload, long expirationTime) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
			this.expirationTime = expirationTime;
		}

		@Override
		public String toString() {
			return "ServerPurchaseInfo productId: " + productId + " notificationId: " + notificationId + " orderId: " + orderId
					+ " purchaseTime: " + purchaseTime + " developerPayload: " + developerPayload + " expirationTime: "
					+ expirationTime;
		}
	}
}
