/*
 * Drives Google Play in-app billing through IabHelper and keeps all results in the static fields
 * of InAppPurchaseBase. Progress is reported only through status codes, which callers poll. The
 * expected call order is as follows. setup creates the helper and starts its asynchronous setup.
 * requestProductDataStart synchronously queries the registered products and flags an already-owned
 * one for recovery. startBuyProduct launches the purchase flow on the UI thread. finishTransaction
 * re-queries the inventory and consumes the first owned product. Store error codes are offset by
 * 400000 before being passed on.
 */
package com.example.androidpurchaseplugin;

import android.app.Activity;
import android.content.Context;

import com.example.androidpurchaseplugin.example.android.trivaldrivesample.util.IabException;
import com.example.androidpurchaseplugin.example.android.trivaldrivesample.util.IabHelper;
import com.example.androidpurchaseplugin.example.android.trivaldrivesample.util.IabResult;
import com.example.androidpurchaseplugin.example.android.trivaldrivesample.util.Inventory;
import com.example.androidpurchaseplugin.example.android.trivaldrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase extends InAppPurchaseBase{

	/**
	 * Public so PurchaseWrapper.onActivityResult can forward results to it. It is null between
	 * dispose and the next setup.
	 */
	public static IabHelper	mBillingHelper = null;
	// Request code to use when launching the Google Play purchase flow
	private static final int REQUEST_CODE = 826;
	/**
	 * The purchase selected by the inventory listener and passed to consumeAsync.
	 */
	private static Purchase targetPurchase = null;
	private static final int MS_PLAYSTORE_ERROR_REQUEST_BASE = 400000;

	
	public static void setup( Activity activity , Context ct, String publicKey )
	{
		// dispose clears the helper first, so every setup builds a new helper with the key just
		// given.
		dispose();
		me = activity;
		me_context = ct;
		
		// Create the helper, passing it our context and the public key to verify signatures with
		if ( mBillingHelper == null ) {
			mBillingHelper = new IabHelper( me, publicKey );
			
			// enable debug logging (for a production application, you should set this to false).
			mBillingHelper.enableDebugLogging(BuildConfig.DEBUG);
		}
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes. 
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Only failure changes the status. On success the status is left as it was, for
			// example the initial WAIT.
			public void onIabSetupFinished(IabResult result) {
		   	    if (result.isFailure()) {
		   	    	setLastAppStoreError(makeMsPlaytoreErrorCode(result.getResponse()));
		   	    	setStatus(IN_APP_PURCHASE_STATUS__ERROR);
		   	        return;
		   	    }
			}
		});
	}
	

	/**
	 * Please use for checking Product IDs あらかじめ登録されている商品IDの存在チェックやユーザー側の購入情報を取得しておく。
	 */
	public static void requestProductDataStart()
	{
		// The whole check is skipped while the status is ERROR, which includes the case where
		// setup failed.
		if(getStatus() != IN_APP_PURCHASE_STATUS__ERROR){
		 	setLastAppStoreError(0);
			setStatus(IN_APP_PURCHASE_STATUS__INIT_PRODUCT_ID_CHECK);
			try {
				// queryInventory blocks until the store answers. Passing true asks for details of
				// every id in additionalSkuList. If it throws, me_inventory keeps whatever it held
				// before.
				me_inventory = mBillingHelper.queryInventory(true, additionalSkuList);
	        } catch (IabException e) {
	        	setLastAppStoreError(makeMsPlaytoreErrorCode(e.getResult().getResponse()));
	            e.printStackTrace();
	        }
			if ( me_inventory != null ) {
				// The first registered id with an owned purchase wins. For example, with list [A,
				// B] and B owned, the status becomes RECOVERY and B's order, JSON and signature
				// are stored.
				for(int i = 0; i < getProductNum(); i++){
					String prodID = getProductID(i);
					if(me_inventory.hasPurchase(prodID)==true){
						setStatus(IN_APP_PURCHASE_STATUS__INIT_PRODUCT_ID_CHECK_RECOVERY);
 						targetProductId = prodID;
						
 						Purchase purchase = me_inventory.getPurchase(targetProductId);
 						targetOrderId = purchase.getOrderId();
 						targetOriginalJson = purchase.getOriginalJson();
 						targetSignature = purchase.getSignature();
 						
						return;
					}
				}
			} 
			// Reached when there is no inventory or none of the registered ids is owned.
			setStatus(IN_APP_PURCHASE_STATUS__INIT_PRODUCT_ID_CHECK_FINISH);
		}
	}

	
	/**
	 * The status is set to BUY_WAIT before the flow is posted, so pollers see the wait state at
	 * once.
	 */
	public static void startBuyProduct() {		
		// 処理開始
		setStatus(IN_APP_PURCHASE_STATUS__PRODUCT_ID_BUY_WAIT);
		
		me.runOnUiThread(
				new Runnable() {
					public void run () {
				
		// InvitationIDを文字列の形で処理する。
		long lInviteId = getInvitationID();
		
		// whether or not Invitational is reliable.
		if( (lInviteId == 0) || (lInviteId == -1)){
			// InviteID に信頼性が無い。
			// 支払い処理を行ってはいけない。
			setStatus(IN_APP_PURCHASE_STATUS__INVITATION_ID_ERROR);
		} else {
			// The invitation id becomes the developer payload string. For example, 12345 becomes
			// "12345". The values 0 and -1 are rejected above.
			String dp = String.valueOf(lInviteId);
			// The store's answer comes back through PurchaseWrapper.onActivityResult and
			// handleActivityResult, and then reaches mPurchaseFinishedListener.
			mBillingHelper.launchPurchaseFlow(me, targetProductId, REQUEST_CODE, mPurchaseFinishedListener,dp);
		}
			}});
		
	}

	
	public static void finishTransaction() {
		// Proceeds only when the last inventory holds details for the target product. Otherwise
		// the status is left unchanged.
		if ( me_inventory.hasDetails(targetProductId) ) {
			setStatus(IN_APP_PURCHASE_STATUS__TRANSACTION_WAIT);
			me.runOnUiThread(
					new Runnable() {
						public void run() {
							// The fresh query asks for details of just the target product. The
							// listener still scans the whole registered list for purchases.
							final List<String> moreSkuList = new ArrayList<String>();
							moreSkuList.add(targetProductId);
							mBillingHelper.queryInventoryAsync( true , moreSkuList , mGotInventoryListener );
						};			
			});
			
		}
	}

		
	public static void dispose() {
		me = null;
		
		if(mBillingHelper!=null) {
			// An IllegalArgumentException from dispose is printed and ignored. The helper
			// reference is dropped either way.
			try{
				mBillingHelper.dispose();
			} catch(IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
		mBillingHelper = null;	
	}


	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
			// ユーザーが購入操作をキャンセルした場合
			if ( IabHelper.IABHELPER_USER_CANCELLED == result.getResponse() ) {
				setStatus(IN_APP_PURCHASE_STATUS__PRODUCT_ID_BUY_CANCEL);
				return;
			}
	        if ( result.isFailure() ) {
	        	// 決済処理でエラーが発生した場合
	        	setLastAppStoreError(makeMsPlaytoreErrorCode(result.getResponse()));
	        	setStatus(IN_APP_PURCHASE_STATUS__PRODUCT_ID_BUY_ERROR);
	        	return;
	        } else {
	        	targetOrderId = purchase.getOrderId();
	        	targetOriginalJson = purchase.getOriginalJson();
	        	targetSignature = purchase.getSignature();

	        	// The price is the one PurchaseWrapper stored in setBuyProductId, not a value from
	        	// the store.
	        	targetPrice = getItemPriceFromProductIdStr( targetProductId );
	      		setStatus(IN_APP_PURCHASE_STATUS__PRODUCT_ID_BUY_FINISH);
	        }
		}
	};

	
	public static boolean isIabService() {
		if(mBillingHelper!=null){
			return mBillingHelper.isIabService();
		}
		return false;
	}
	
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished( IabResult result , Inventory inventory) {
			// ショップ接続で問題が起きた場合。
			if ( result.isFailure() ) {
				setLastAppStoreError(makeMsPlaytoreErrorCode(result.getResponse()));
				setStatus(IN_APP_PURCHASE_STATUS__ERROR);
				return;
			}
			
			// 在庫の一覧を取得してメンバに持っておく
			me_inventory = inventory;

			// Consumes only the first owned registered product. If none is owned, the status stays
			// TRANSACTION_WAIT.
			for (int i = 0; i < getProductNum() ; i++ ) {
				String productId = getProductID(i);
				if(me_inventory.hasPurchase(productId)){
					targetProductId = productId;
					targetPurchase = me_inventory.getPurchase(targetProductId);
					mBillingHelper.consumeAsync( targetPurchase , mConsumeFinishedListener );
					return;
				}
			}

		}		
	};
	
	
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished( Purchase purchase, IabResult result ) {
			if ( result.isSuccess() ) {
				setStatus(IN_APP_PURCHASE_STATUS__TRANSACTION_FINISH);
			} else {
				setLastAppStoreError(makeMsPlaytoreErrorCode(result.getResponse()));
				setStatus(IN_APP_PURCHASE_STATUS__TRANSACTION_ERROR);
			}
		}
	};
	
	
	/**
	 * For example, a response of 7 becomes 400007, and a negative helper code such as -1005
	 * becomes 398995.
	 */
	public static int makeMsPlaytoreErrorCode(int _srcCode) {
		return MS_PLAYSTORE_ERROR_REQUEST_BASE + _srcCode;
	}
	
}
