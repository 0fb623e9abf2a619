package com.bramelin.reader.billing.APIv3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Purchases owned, keyed by product id, and the prices looked up for them.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	Map<String, String> mPriceMap = new HashMap<String, String>();

	public Inventory() {
	}

	public String getPrice(String sku) {
		return mPriceMap.get(sku);
	}

	void addPrice(String sku, String price) {
		mPriceMap.put(sku, price);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
