/*
 * Holds the static state shared by the billing code. This covers the status code, the target
 * product, the last purchase's order, JSON, signature and price, the registered product id list,
 * and the last queried inventory. The getters here read that state for the Unity side. The
 * lifecycle methods have empty bodies. InAppPurchase declares static methods with the same names,
 * so calls made through InAppPurchase reach its versions instead. Price and invitation id come
 * from the running PurchaseWrapper instance.
 */
package com.example.androidpurchaseplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.example.androidpurchaseplugin.example.android.trivaldrivesample.util.Inventory;
import com.example.androidpurchaseplugin.example.android.trivaldrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * InAppPurchaseBase
 */
public abstract class InAppPurchaseBase extends Activity {
	/**
	 * Log tag used by setBuyProductId.
	 */
	static final String TAG = "InAppPurchase";
	
	// ログの出力をするかどうか
	public static final boolean IS_ENABLE_LOG_OUTPUT = false ;
	
	
	// 使用するメインの Activity
	protected static Activity 	me = null;
	/**
	 * Set by InAppPurchase.setup alongside the activity.
	 */
	protected static Context 	me_context = null;
	// アプリ内課金の処理をおこなうアンドロイドアプリ側でのデータバインド
	// 課金処理の戻り値のレスポンスオブジェクト
	protected static Inventory me_inventory = null;
	
	
	
	// オプションの商品IDの配列
	protected static List<String> additionalSkuList = null;
	
	// 購入処理の状態管理のためのペンディング中の処理管理
	protected static final int IN_APP_PURCHASE_STATUS__WAIT								=	1 ;

 	// 商品IDの存在チェックに使う状態を完了待ち状態に変更
	protected static final int IN_APP_PURCHASE_STATUS__INIT_PRODUCT_ID_CHECK			=	2 ;
	// 商品IDの存在チェックの状態を完了状態に変更回復処理なし。
	protected static final int IN_APP_PURCHASE_STATUS__INIT_PRODUCT_ID_CHECK_FINISH		=	3 ;
	// 商品IDの存在チェックの状態を完了状態に変更し回復処理あり
	protected static final int IN_APP_PURCHASE_STATUS__INIT_PRODUCT_ID_CHECK_RECOVERY	=	4 ;
	
	// 商品IDの購入処理待ち状態に変更
	protected static final int IN_APP_PURCHASE_STATUS__PRODUCT_ID_BUY_WAIT  			=	7 ;
	// 商品IDの購入処理終了
	protected static final int IN_APP_PURCHASE_STATUS__PRODUCT_ID_BUY_FINISH			= 	8 ;
	// 購入済み商品の消費処理待ち状態に変更
	protected static final int IN_APP_PURCHASE_STATUS__TRANSACTION_WAIT					=	100 ;
	// 購入済み商品の消費処理終了
	protected static final int IN_APP_PURCHASE_STATUS__TRANSACTION_FINISH				=	101 ;
	

	// 購入処理開始のときに取得するはずのInvitationIDに異常があった時
	protected static final int IN_APP_PURCHASE_STATUS__INVITATION_ID_ERROR				= -995 ;
	// 商品IDの有効性チェックで異常が見つかった場合
	protected static final int IN_APP_PURCHASE_STATUS__PRODUCT_ID_CHECK_ERROR			= -994 ;
	// 商品IDの購入処理中にタイムアウトが発生した場合
	protected static final int IN_APP_PURCHASE_STATUS__CALLBACK_TIMEOUT_ERROR			= -993 ;
	// 商品購入処理中にユーザー側がそれをキャンセルした場合
	protected static final int IN_APP_PURCHASE_STATUS__PRODUCT_ID_BUY_CANCEL			= -998 ;
	// 商品購入処理中にストアサイドで決済エラーが起きた場合
	protected static final int IN_APP_PURCHASE_STATUS__PRODUCT_ID_BUY_ERROR				= -997 ;
	// 商品購入状態について消費処理中にストアサイドで決済エラーが起きた場合
	protected static final int IN_APP_PURCHASE_STATUS__TRANSACTION_ERROR				= -996 ;
	// それ以外のエラー
	protected static final int IN_APP_PURCHASE_STATUS__ERROR							= -999 ;
	
	
	/**
	 * Starts at WAIT (1). Positive values mark progress and negative values mark errors.
	 */
	public static int mPurchaseStatus =  IN_APP_PURCHASE_STATUS__WAIT ;				
	/**
	 * These last-purchase fields stay empty or 0 until a recovery or purchase fills them.
	 */
	protected static String	targetProductId	= "" ;
	protected static String targetOrderId = "";
	protected static String targetOriginalJson = "";
	protected static String targetSignature = "";
	protected static int    targetPrice = 0;		// 購入した商品の金額
	
	
	
	/**
	 * The argument is ignored. The price comes from the running PurchaseWrapper, so its onCreate
	 * must have run.
	 */
	public static int getItemPriceFromProductIdStr(String strProductIDParam) {
		return PurchaseWrapper.getThisInstance().getPrice();
	}

	
	/**
	 * Also read from the running PurchaseWrapper. startBuyProduct rejects 0 and -1 as unreliable.
	 */
	public static long getInvitationID() {
		return PurchaseWrapper.getThisInstance().getInvitationId();
	}
	
	public static void setLastAppStoreError(int number) {
		
	}
	
	public static int getStatus() {
		return mPurchaseStatus;
	}
	
	
	// 購入処理に問題が発生した時、処理をキャンセルした場合など
	public static void setStatus( int newStatus ){
		// Any value is accepted without checks, including from Unity through
		// PurchaseWrapper.setStatus.
		mPurchaseStatus = newStatus;
	}
	
	/**
	 * Initialize Billing plugin.
	 */
	public static void setup( Activity activity , Context ct ){		
	}
	

	/**
	 * Please use for checking Product IDs
	 */
	public static void requestProductDataStart(){		
	}
	
	
	/**
	 * Start Buy Product
	 */
	public static void startBuyProduct() {
	}
	
	
	/**
	 * Finish Transaction
	 */
	public static void finishTransaction(){
	}


	public static void setBuyProductId( String strProductIDParam ) {
		// Sets the product that startBuyProduct and finishTransaction act on.
		targetProductId = strProductIDParam ;
		Log.d( TAG , ">>> setBuyProductID:" + targetProductId );
	}
	
	
	public static void setProductId( String SKU_ID ) {
		// The list is created on first use. Duplicates are kept, so adding the same id twice
		// counts it twice.
		if ( additionalSkuList == null ) {
			additionalSkuList = new ArrayList<String>();
		}
		additionalSkuList.add(SKU_ID); 
	}
	
	
	public static void resetRequestProductId(){
		if ( additionalSkuList != null ) {
			// Clearing keeps the list object, and getProductNum then returns 0.
			additionalSkuList.clear();
		}
	}
	
	
	public static int getProductNum(){
		return ( additionalSkuList == null ) ? 0 : additionalSkuList.size(); 
	}

	
	/**
	 * 指定されたインデクスの商品IDを取得する。
	 */
	public static String getProductID( int idx ) {
		if (additionalSkuList == null) {
			// Returns null before any id has been registered. After that, an out-of-range idx
			// throws from List.get.
			return null;
		}
		return additionalSkuList.get(idx);
	}
	
	// 各種商品詳細取得のための事前処理部分
	private static SkuDetails _getDetails(String SKU_ID)
	{
		// Needs me_inventory to be set by a previous query.
		if (me_inventory.hasDetails(SKU_ID)){
			return me_inventory.getSkuDetails(SKU_ID);
		} else {
			return null;
		}
	}

	
	public static String getProductTitle( String SKU_ID ) {
		// Returns the literal "ERROR" rather than null when the last inventory has no details for
		// the id. The price and description getters below follow the same rule.
		if(me_inventory.hasDetails(SKU_ID)==false){
 			return "ERROR";
		} else {
			SkuDetails _SkuDetails = _getDetails(SKU_ID);
			return _SkuDetails.getTitle();
		}
	}
	
	
	public static String getProductPrice(final String SKU_ID) {
		if(me_inventory.hasDetails(SKU_ID)==false){
 			return "ERROR";
		} else {
			SkuDetails _SkuDetails = _getDetails(SKU_ID);	
			return _SkuDetails.getPrice();
		}
	}
	
	
	public static String getProductDescription(final String SKU_ID) {
		if(me_inventory.hasDetails(SKU_ID)==false){
 			return "ERROR";
		} else {
			SkuDetails _SkuDetails = _getDetails(SKU_ID);
			return _SkuDetails.getDescription();
		}
	}
	

	public static int isProductPurchased(final String SKU_ID) {
		// Returns an int rather than a boolean. It is 1 only when the id has both details and an
		// owned purchase in the last inventory.
		if(me_inventory.hasDetails(SKU_ID)==true && me_inventory.hasPurchase(SKU_ID)){
			return 1;
		} else {
			return 0;
		}
	}
	

	public static String getLastPurchasesResultProductId() {
		return targetProductId;
	}
	

	public static String getLastPurchasesResultOrderId() {
		return targetOrderId;
	}

	
	public static String getLastPurchasesResultJson() {
		return targetOriginalJson;
	}

	
	public static String getLastPurchasesSignature() {
		return targetSignature;
	}

	/**
	 * Filled in by the purchase listener from PurchaseWrapper's stored price.
	 */
	public static int getLastPurchasesPrice() {
		return targetPrice;
	}
	

	/**
	 * finalize Billing plugin.
	 */
	public static void dispose() {
	}

	
	/**
	 * InAppPurchase declares its own isIabService, which is the one PurchaseWrapper calls.
	 */
	public static boolean isIabService() {
		return false;
	}
	
	
	public interface ExternalCallback {
		public void Callback();
	}
}
