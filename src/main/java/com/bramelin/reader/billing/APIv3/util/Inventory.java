package com.bramelin.reader.billing.APIv3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Purchases owned, keyed by product id.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
