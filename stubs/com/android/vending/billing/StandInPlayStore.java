// Stand-in for the Google Play store's in-app billing service, in process. Its caller fills the
// catalogue. It answers unpaid: it owns nothing, and its purchase screen answers with a cancel,
// unless a test's own call to purchase records one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers every call from memory; unlike Play, it ignores packageName and, except in
 * isBillingSupported, apiVersion and type, and only purchase makes an item owned.
 */
public class StandInPlayStore extends IInAppBillingService.Stub {
	private final Context mContext;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
	// Owned SKU to its purchase JSON, signature and token
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private int mOrders = 0;

	public StandInPlayStore(Context context) {
		mContext = context;
	}

	public void addProduct(String sku, String title, String price, String description) throws JSONException {
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("title", title).put("price", price).put("description", description));
	}

	/**
	 * A test's own call: the user pays on the purchase screen of buyIntent. The item stays owned
	 * until consumed; the answer is the screen's result data, signed with key.
	 */
	public Intent purchase(Intent buyIntent, PrivateKey key) throws JSONException, GeneralSecurityException {
		String sku = buyIntent.getStringExtra("sku");
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA.0000-" + (++mOrders))
				.put("packageName", mContext.getPackageName()).put("productId", sku).put("purchaseToken", token)
				.put("developerPayload", buyIntent.getStringExtra("developerPayload")).toString();
		// The purchase data is signed with the key the test passes in, whereas Play signs it with
		// the app's Google Play key.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(json.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mOwned.put(sku, new String[] { json, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) {
				details.add(mCatalogue.get(sku).toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!mCatalogue.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 4);
			return answer;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	/**
	 * continuationToken is ignored and no continuation token is put in the answer, so all owned
	 * items come back in one answer, whereas Play can page long lists with that token.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : mOwned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}
}
