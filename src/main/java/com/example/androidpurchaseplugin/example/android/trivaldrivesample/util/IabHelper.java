/*
 * startSetup must come first: until onServiceConnected sets mService, service() makes every
 * purchase, query and consume fail with code 3. launchPurchaseFlow and handleActivityResult form
 * one exchange linked by mRequestCode and mPurchaseListener, so a second launch replaces the first
 * one's pending listener. queryInventory makes blocking binder calls and builds an Inventory of
 * Purchase and SkuDetails objects. queryInventoryAsync and consumeAsync move such work to a new
 * thread and hand the outcome back through mHandler. dispose unbinds and drops the pending
 * listener.
 */
package com.example.androidpurchaseplugin.example.android.trivaldrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3, items of type "inapp") through
 * its binder interface. Purchases that the store reports are verified against the app's public
 * key. Asynchronous calls report to their listeners on the main thread.
 */
public class IabHelper {
	/**
	 * These are store response codes; 0 is success, and this helper also uses 3 itself when no
	 * billing service exists or none is connected.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Negative codes of the helper's own
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * handleActivityResult reports this code when the purchase screen returns RESULT_CANCELED.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";

	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Only onServiceConnected sets this; onServiceDisconnected and dispose clear it, and while it
	 * is null service() throws.
	 */
	private IInAppBillingService mService = null;
	/**
	 * This is non-null only after startSetup asked for a binding, so dispose unbinds only what was
	 * bound.
	 */
	private ServiceConnection mServiceConn = null;
	/**
	 * The request code and listener of the pending purchase. handleActivityResult matches on the
	 * code and clears the listener, so each result reaches a listener at most once.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so the binding is not tied to the lifetime of the
		// activity passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service. The listener hears failure at once when the device has none,
	 * else once the service is connected and asked whether it supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When no service on the device answers the pinned bind intent, the listener runs
		// synchronously with code 3 and nothing is bound, so mServiceConn stays null.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// mService is set before the support check, so isIabService is true once connected
				// even when that check then fails.
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}
		};
		// The listener hears nothing until the system calls onServiceConnected; if the connection
		// never comes, it is never called.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public boolean isIabService() {
		return mService != null;
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		// The fields are cleared even when nothing was bound, leaving the helper as it was before
		// startSetup; a later handleActivityResult then returns false because the listener is
		// gone.
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Starts the store's purchase screen for a result with requestCode; its answer reaches the
	 * listener through handleActivityResult. A store that refuses reaches the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// extraData goes to the store with the buy request; when no service is connected,
			// service() throws IabException with code 3, which lands in the catch below.
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A refused buy is reported at once and leaves mRequestCode and mPurchaseListener
			// unchanged, so no screen is shown.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The three zeros are the flag mask, the flag values and the extra flags, so no intent
			// flags are changed.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		} catch (IabException e) {
			result = e.getResult();
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Answers false for another request code. Else the purchase listener hears the outcome.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// mRequestCode starts at 0, yet a result with code 0 is still ignored before any launch,
		// because the listener is then null.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The field is cleared before the listener is called, so delivering the same result again
		// returns false instead of calling it twice.
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE defaults to 0, so only an explicit non-zero code counts as a
		// store error.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// For example, RESULT_OK with response 7 reports 7, while any resultCode other than
		// RESULT_OK or RESULT_CANCELED with response 0 reports -1006.
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK
					? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
		try {
			// The JSON is parsed only after its signature checks out, so data whose signature
			// fails never becomes a Purchase.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(purchaseData, dataSignature));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * Owned items, each verified, and with querySkuDetails the details of those and of moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			// The null continuation token asks for the first page of owned items.
			Bundle ownedItems = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			checkResponse(ownedItems, "Error refreshing inventory (querying owned items).");
			ArrayList<String> skus = ownedItems.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// The three lists are matched by index, and a single bad signature fails the whole
			// query with -1003 instead of skipping that purchase.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					throw new IabException(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
				}
				inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			}
			if (querySkuDetails) {
				if (moreSkus != null) {
					// Owned SKUs come first and moreSkus follow, so details are requested for
					// owned items even when the caller lists none; a SKU that appears in both
					// lists is sent twice.
					skus.addAll(moreSkus);
				}
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList(ITEM_ID_LIST, skus);
				Bundle skuDetails = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
				checkResponse(skuDetails, "Error refreshing inventory (querying prices of items).");
				for (String json : skuDetails.getStringArrayList(DETAILS_LIST)) {
					inv.addSkuDetails(new SkuDetails(json));
				}
			}
		} catch (RemoteException e) {
			// Binder and JSON failures are rethrown as IabException, so queryInventoryAsync can
			// turn every failure into an IabResult.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return inv;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The result starts as success and is replaced by the exception's result on
				// failure, in which case inv stays null for the listener.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The result defaults to success and is replaced by a non-zero store code, by code
				// 3 when nothing is connected, or by -1001 on a RemoteException; the purchase's
				// token names what is consumed.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				try {
					int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error consuming sku " + purchase.getSku());
					}
				} catch (IabException e) {
					result = e.getResult();
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	private IInAppBillingService service() throws IabException {
		// The field is read once into a local, so the null check and the returned value agree even
		// if onServiceDisconnected clears the field meanwhile.
		IInAppBillingService service = mService;
		if (service == null) {
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
		}
		return service;
	}

	private void checkResponse(Bundle bundle, String message) throws IabException {
		// getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE passes as success.
		int response = bundle.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, message);
		}
	}

	/**
	 * True only when signature is the store's SHA1withRSA signature of signedData under the
	 * app's public key.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded and parsed on every call, so a malformed key makes every
			// verification fail.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string, which is why Purchase
			// keeps the original text.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
