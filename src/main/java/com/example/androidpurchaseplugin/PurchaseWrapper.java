/*
 * Unity player activity that acts as the Java-side facade for billing. Its static accessors expose
 * the most recently created instance, and the instance methods forward to the static methods of
 * InAppPurchase. It also stores the purchase price and invitation id that InAppPurchaseBase reads
 * back. initializePlugin takes effect once per instance. onDestroy disposes billing only after
 * that initialization. onActivityResult routes billing results to the helper before the default
 * handling.
 */
package com.example.androidpurchaseplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class PurchaseWrapper extends UnityPlayerActivity
{
	/**
	 * This field and the two below all point at the same instance, set in onCreate. They are null
	 * before the first onCreate, and a newer instance replaces an older one.
	 */
	protected static Context mContext = null;
	public static Context getPluginInstance() {
		return mContext;
	}

	protected static PurchaseWrapper mInstance = null;
	public static PurchaseWrapper getThisInstance() {
		return mInstance;
	}
	
	private static Activity mThisActivity = null;
	public static Activity getThisActivity() {
		return mThisActivity;
	}
	
	/**
	 * Guards initializePlugin and decides whether onDestroy and onActivityResult involve billing.
	 */
	private boolean mIsInitialized = false;
	private String mPublicKey = "";
	private int    mLastPurchasesPrice = 0;
	/**
	 * The default of 0 makes startBuyProduct refuse to buy until initializePlugin supplies a real
	 * id.
	 */
	private long   mInvitationId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		mContext = this;
		mInstance = this;
		mThisActivity = this;
	}
	
	
	public void initializePlugin( int iabId ,  String publicKey , long InvitationId) {
		// A second call is ignored, even with a different key or invitation id.
		if (mIsInitialized != true) {
			mIsInitialized = true;
			
			mPublicKey = publicKey;
			mInvitationId = InvitationId;
			
			InAppPurchase.setup( this , getApplicationContext() , mPublicKey );
		}
	}


	public void finishActivity() {
		this.finish();
	}


	@Override
	public void onDestroy() {
		// Billing is disposed only if this instance set it up.
		if ( mIsInitialized == true ) {
			InAppPurchase.dispose();
		}
		
		super.onDestroy();				
	}

	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	boolean bCallSuperProc = true;

		// The helper gets the result first only when billing is initialized, the helper exists and
		// the status is not ERROR. Otherwise the default handling runs.
		if(( bCallSuperProc == true )
		&& ( mIsInitialized == true ) 
		&&  ( InAppPurchase.mBillingHelper != null )
		&&  ( InAppPurchase.getStatus() != InAppPurchaseBase.IN_APP_PURCHASE_STATUS__ERROR )){
			// A result the helper accepts is not passed to the default handling.
			if ( InAppPurchase.mBillingHelper.handleActivityResult( requestCode, resultCode, data ) == true ) {
				bCallSuperProc = false;
			}
		}
		
		if ( bCallSuperProc == true ) {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

    
    // Set latest processing status.
    public void setStatus( int TransPendMode ){
    	InAppPurchase.setStatus(TransPendMode);
    }
    
    
    // Get latest processing status.
    public int getStatus(){
    	return InAppPurchase.getStatus();
    }
    
    
    // Please use for checking Product IDs
    public void requestProductDataStart() {
    	InAppPurchase.requestProductDataStart();
    }

    
    // Start Buy Product
    public void startBuyProduct() {
    	InAppPurchase.startBuyProduct();
    }

    
    // Finish Transaction
    public void finishTransaction(){
    	InAppPurchase.finishTransaction();
    }
    
    
	// Setup Buy Product Id
    public void setBuyProductId( String strProductIDParam,int price ) {
    	// The price stored here later becomes targetPrice and is what getLastPurchasesPrice
    	// returns. For example, setBuyProductId("x", 120) yields 120.
    	mLastPurchasesPrice = price;
    	
    	InAppPurchase.setBuyProductId( strProductIDParam );
    }
    
    
    // Setup Add Product Id
    public void setProductId( String SKU_ID ) {
    	InAppPurchase.setProductId( SKU_ID );
    }
    
    
    // Reset Add Product Id List
    public void resetRequestProductId() {
    	
    	InAppPurchase.resetRequestProductId();
    }
    
    
    // getProductNum
    public int getProductNum(){
    	return InAppPurchase.getProductNum();
    }
    
    
    // getProductID
    public String getProductID( int idx ) {
    	return InAppPurchase.getProductID( idx );
    }
    
    
    // getProductTitle
    public String getProductTitle( String SKU_ID ) {
    	return InAppPurchase.getProductTitle( SKU_ID );
    }
    
    
    // getProductPrice
    public String getProductPrice(final String SKU_ID) {
    	return InAppPurchase.getProductPrice( SKU_ID );
    }
    
    
    // getProductDescription
    public String getProductDescription(final String SKU_ID) {
    	return InAppPurchase.getProductDescription( SKU_ID );
    }
    

    // getProductPurchased
    public int isProductPurchased(final String SKU_ID) {
    	return InAppPurchase.isProductPurchased( SKU_ID );
    }
    

    // getLastPurchasesResult
    public String getLastPurchasesResultProductId() {
    	return InAppPurchase.getLastPurchasesResultProductId();
    }
    
    // getLastPurchasesResult
    public String getLastPurchasesResultOrderId() {
    	return InAppPurchase.getLastPurchasesResultOrderId();
    }

    // getLastPurchasesResult
    public String getLastPurchasesResultJson() {
    	return InAppPurchase.getLastPurchasesResultJson();
    }
    
    // getLastPurchasesResult
    public String getLastPurchasesSignature() {
    	return InAppPurchase.getLastPurchasesSignature();
    }
    

    // getLastPurchasesResult
	public int getLastPurchasesPrice() {
		// Returns this instance's stored price directly, not InAppPurchase's targetPrice, though
		// the purchase listener copies the same value there.
		return mLastPurchasesPrice;
	}
	
	
	public boolean isIabService() {
		return InAppPurchase.isIabService();
	}

	/**
	 * Read by InAppPurchaseBase.getItemPriceFromProductIdStr when a purchase finishes.
	 */
	public int getPrice() {
		return mLastPurchasesPrice;
	}
	
	/**
	 * Read by InAppPurchaseBase.getInvitationID when a purchase flow starts.
	 */
	public long getInvitationId() {
		return mInvitationId;
	}
	

}
