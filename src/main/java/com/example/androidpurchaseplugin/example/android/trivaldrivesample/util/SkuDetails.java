/*
 * Reads one product's details from the store's JSON once, in the constructor.
 */
package com.example.androidpurchaseplugin.example.android.trivaldrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store's JSON gives them.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mPrice;
	private final String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// Only productId is required; title, price and description become empty strings when
		// absent, so callers see "" rather than null.
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
