/*
 * Drives PurchaseWrapper's billing calls against the store that StoreDevice.install returns and
 * checks the status each step leaves. The tests expect 1 after setup and 3 after product data with
 * nothing owned. They expect 4 when an owned purchase is found, 7 while the buy screen is open, 8
 * after a verified purchase, and 100 then 101 for a consume. They expect -999, -998, -997 and -995
 * for a missing store, a cancel, a failed or refused buy, and an invalid invitation id. Purchases
 * are signed with one of two RSA key pairs, and only one of them matches the key given to
 * initializePlugin.
 */
package com.example.androidpurchaseplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	/**
	 * Generated once for the class: keys signs purchases that verify, and otherKeys signs ones
	 * that fail.
	 */
	private static KeyPair keys;
	private static KeyPair otherKeys;
	private StandInPlayStore store;
	private ActivityController<PurchaseWrapper> controller;
	private PurchaseWrapper wrapper;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		otherKeys = generator.generateKeyPair();
	}

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(PurchaseWrapper.class).create();
		wrapper = controller.get();
		// me_inventory is a static field, so it is cleared to keep one test's inventory from
		// reaching the next; status and the product list are reset as well.
		wrapper.setStatus(1);
		wrapper.resetRequestProductId();
		InAppPurchase.me_inventory = null;
	}

	private void initialize(long invitationId) throws Exception {
		// store is kept so tests can have it answer the purchase screen, and idle runs the queued
		// main-looper work before status is read.
		store = StoreDevice.install(RuntimeEnvironment.getApplication());
		wrapper.initializePlugin(1, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), invitationId);
		shadowOf(Looper.getMainLooper()).idle();
		wrapper.setProductId("gem.small");
		wrapper.setProductId("gem.large");
	}

	/**
	 * Every buy must first reach status 7 and open the store's screen for a result; that screen's
	 * intent is returned so a result can be delivered to it.
	 */
	private Intent startBuy(String sku, int price) {
		wrapper.setBuyProductId(sku, price);
		wrapper.startBuyProduct();
		assertEquals(7, wrapper.getStatus());
		return shadowOf(wrapper).getNextStartedActivityForResult().intent;
	}

	private Intent buy(String sku, KeyPair signer) throws Exception {
		Intent screen = startBuy(sku, 499);
		// The signer decides which status follows: keys gives 8 and otherKeys gives -997.
		Intent data = store.purchase(screen, signer.getPrivate());
		shadowOf(wrapper).receiveResult(screen, Activity.RESULT_OK, data);
		return data;
	}

	@Test
	public void setupWithoutStoreSetsError() {
		// No store is installed here, so setup fails with -999 without any looper idling and
		// nothing is connected.
		wrapper.initializePlugin(1, "key", 42);
		assertEquals(-999, wrapper.getStatus());
		assertFalse(wrapper.isIabService());
	}

	@Test
	public void setupConnectsAndDestroyDisposes() throws Exception {
		initialize(42);
		assertEquals(1, wrapper.getStatus());
		assertTrue(wrapper.isIabService());
		wrapper.finishActivity();
		assertTrue(wrapper.isFinishing());
		controller.destroy();
		assertNull(InAppPurchase.mBillingHelper);
		assertFalse(wrapper.isIabService());
	}

	@Test
	public void productListKeepsOrderAndResets() {
		wrapper.setProductId("a");
		wrapper.setProductId("b");
		assertEquals(2, wrapper.getProductNum());
		assertEquals("b", wrapper.getProductID(1));
		wrapper.resetRequestProductId();
		assertEquals(0, wrapper.getProductNum());
	}

	@Test
	public void productDataFinishesWithStoreDetailsWhenNothingOwned() throws Exception {
		initialize(42);
		wrapper.requestProductDataStart();
		assertEquals(3, wrapper.getStatus());
		assertEquals("Large gem pack", wrapper.getProductTitle("gem.large"));
		assertEquals("$0.99", wrapper.getProductPrice("gem.small"));
		assertEquals("60 gems", wrapper.getProductDescription("gem.large"));
		assertEquals(0, wrapper.isProductPurchased("gem.large"));
		assertEquals("ERROR", wrapper.getProductTitle("gem.none"));
		assertEquals(0, wrapper.isProductPurchased("gem.none"));
	}

	@Test
	public void buyFinishesWithTheVerifiedPurchase() throws Exception {
		initialize(12345);
		Intent screen = startBuy("gem.large", 480);
		// The invitation id passed to initializePlugin reaches the store as the developer payload,
		// as decimal text.
		assertEquals("12345", screen.getStringExtra("developerPayload"));
		Intent data = store.purchase(screen, keys.getPrivate());
		shadowOf(wrapper).receiveResult(screen, Activity.RESULT_OK, data);
		assertEquals(8, wrapper.getStatus());
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		assertEquals(json, wrapper.getLastPurchasesResultJson());
		assertEquals(new JSONObject(json).getString("orderId"), wrapper.getLastPurchasesResultOrderId());
		assertEquals(data.getStringExtra("INAPP_DATA_SIGNATURE"), wrapper.getLastPurchasesSignature());
		assertEquals("gem.large", wrapper.getLastPurchasesResultProductId());
		// The recorded price is the 480 given to setBuyProductId.
		assertEquals(480, wrapper.getLastPurchasesPrice());
		assertEquals(480, InAppPurchase.targetPrice);
	}

	@Test
	public void buyFailuresSetTheirStatuses() throws Exception {
		initialize(42);
		shadowOf(wrapper).receiveResult(startBuy("gem.small", 99), Activity.RESULT_CANCELED, null);
		assertEquals(-998, wrapper.getStatus());

		buy("gem.small", otherKeys);
		assertEquals(-997, wrapper.getStatus());
		// The store now holds a purchase whose signature fails: the query fails and finishes
		wrapper.requestProductDataStart();
		assertEquals(3, wrapper.getStatus());

		// For a SKU the store does not list, the buy fails with -997 and no screen is opened.
		wrapper.setBuyProductId("gem.none", 1);
		wrapper.startBuyProduct();
		assertEquals(-997, wrapper.getStatus());
		assertNull(shadowOf(wrapper).getNextStartedActivityForResult());
	}

	@Test
	public void invalidInvitationIdBlocksTheBuy() throws Exception {
		// An invitation id of -1 makes startBuyProduct stop with -995 before any purchase screen
		// starts.
		initialize(-1);
		wrapper.setBuyProductId("gem.small", 99);
		wrapper.startBuyProduct();
		assertEquals(-995, wrapper.getStatus());
		assertNull(shadowOf(wrapper).getNextStartedActivityForResult());
	}

	@Test
	public void productDataRecoversTheOwnedPurchase() throws Exception {
		initialize(42);
		Intent data = buy("gem.large", keys);
		// After the verified purchase the store still owns gem.large, so product data ends at 4
		// and restores the last-purchase fields from it.
		wrapper.requestProductDataStart();
		assertEquals(4, wrapper.getStatus());
		assertEquals("gem.large", wrapper.getLastPurchasesResultProductId());
		assertEquals(data.getStringExtra("INAPP_PURCHASE_DATA"), wrapper.getLastPurchasesResultJson());
		assertEquals(1, wrapper.isProductPurchased("gem.large"));
	}

	@Test
	public void finishTransactionConsumesTheOwnedProduct() throws Exception {
		initialize(42);
		buy("gem.small", keys);
		wrapper.requestProductDataStart();
		wrapper.finishTransaction();
		// Status 100 lasts until the consume's answer is handled on the main looper, so the test
		// alternates a 10 ms sleep with draining the looper, for at most 500 rounds, until the
		// status changes.
		for (int i = 0; i < 500 && wrapper.getStatus() == 100; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(101, wrapper.getStatus());
		// Once the product is consumed nothing is owned, so product data ends at 3 again.
		wrapper.requestProductDataStart();
		assertEquals(3, wrapper.getStatus());
	}
}
