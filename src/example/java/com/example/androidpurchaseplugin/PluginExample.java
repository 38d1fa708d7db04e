/*
 * A deep link goes to IntentReceiveActivity first, and the intent it starts is then used to set up
 * PurchaseWrapper, so the second activity starts exactly as that forward asked. The wrapper is
 * then driven in the order the tests use: initializePlugin with a key and an invitation id,
 * setProductId for each SKU, requestProductDataStart, and setBuyProductId before startBuyProduct.
 * The purchase screen that startBuyProduct opens is then given its answer. finishActivity and
 * destroy end the run, after which isIabService reports false.
 */
package com.example.androidpurchaseplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.Ellelia.Utility.Plugin;
import com.OBBEREL.IntentReceive.IntentReceiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;

/**
 * The start: does the host's part under Robolectric, as Android and Unity's scripts would, and
 * prints what the plug-in answers. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	private static void print(String what, Object value) {
		System.out.println(what + ": " + value);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This is called before anything binds billing: in InAppPurchaseTest, setup reaches status
		// 1 only after this call and gives -999 without it.
		StoreDevice.install(app);

		// Android starts the receiver for a link
		IntentReceiveActivity receiver = Robolectric.buildActivity(IntentReceiveActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("blackknightstrikers-app://invitation?friend_code=F123"))).create().get();
		// The receiver's forward to PurchaseWrapper is queued on the main looper, so the clock is
		// advanced 10 ms before the prefs and the started intent are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		print("player prefs", app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0).getAll());
		Intent forward = shadowOf(receiver).getNextStartedActivity();
		print("receiver started", forward.getComponent().getClassName() + ", finishing: " + receiver.isFinishing());

		// Android starts Unity's main activity; Unity's scripts call the plug-in
		ActivityController<PurchaseWrapper> controller = Robolectric.buildActivity(PurchaseWrapper.class, forward).setup();
		PurchaseWrapper wrapper = controller.get();
		print("Plugin.CreateUUID", Plugin.CreateUUID());
		print("Plugin.CheckRoot", Plugin.CheckRoot());
		PurchaseActivityLauncher.launchActivity(PurchaseWrapper.class.getName(), wrapper);
		print("launchActivity started", shadowOf(wrapper).getNextStartedActivity());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The key is the X.509 encoding of a fresh 1024-bit RSA public key in standard Base64, the
		// form verifyPurchase decodes; 12345 is the invitation id, which later goes to the store
		// as the developer payload.
		wrapper.initializePlugin(1, Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()), 12345);
		shadowOf(Looper.getMainLooper()).idle();
		print("initializePlugin -> status", wrapper.getStatus() + ", isIabService: " + wrapper.isIabService());
		wrapper.setProductId("gem.small");
		wrapper.setProductId("gem.large");
		print("products", wrapper.getProductNum() + ": " + wrapper.getProductID(0) + ", " + wrapper.getProductID(1));
		wrapper.requestProductDataStart();
		print("requestProductDataStart -> status", wrapper.getStatus());
		for (String sku : new String[] { "gem.small", "gem.large" }) {
			print(sku, wrapper.getProductTitle(sku) + " | " + wrapper.getProductPrice(sku) + " | "
					+ wrapper.getProductDescription(sku) + " | purchased: " + wrapper.isProductPurchased(sku));
		}

		wrapper.setBuyProductId("gem.large", 499);
		wrapper.startBuyProduct();
		print("startBuyProduct -> status", wrapper.getStatus());
		// The purchase screen that startBuyProduct launched for a result; receiveResult delivers
		// its answer back through the wrapper's activity-result path.
		Intent screen = shadowOf(wrapper).getNextStartedActivityForResult().intent;
		// The stand-in store answers unpaid: its purchase screen answers with a cancel
		shadowOf(wrapper).receiveResult(screen, Activity.RESULT_CANCELED, null);
		print("purchase screen answered -> status", wrapper.getStatus());

		wrapper.finishActivity();
		controller.destroy();
		print("finishActivity, onDestroy -> isIabService", wrapper.isIabService());
	}
}
