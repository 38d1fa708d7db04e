/*
 * Holds, by SKU, the purchases and product details that IabHelper.queryInventory fills in through
 * the package-private add methods, while other callers only read. A second entry with the same SKU
 * replaces the first, and the getters return null for a SKU that is not present.
 */
package com.example.androidpurchaseplugin.example.android.trivaldrivesample.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and product details that one inventory query returned, by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}
}
