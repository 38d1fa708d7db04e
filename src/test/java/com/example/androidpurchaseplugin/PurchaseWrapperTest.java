/*
 * Checks that onCreate registers the new PurchaseWrapper everywhere the plug-in looks it up, and
 * that PurchaseActivityLauncher starts an activity by class name.
 */
package com.example.androidpurchaseplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseWrapperTest {
	@Test
	public void onCreateMakesItTheLiveInstance() {
		PurchaseWrapper wrapper = Robolectric.buildActivity(PurchaseWrapper.class).create().get();
		// After onCreate, all three static getters and UnityPlayer.currentActivity point at the
		// same instance.
		assertSame(wrapper, PurchaseWrapper.getThisInstance());
		assertSame(wrapper, PurchaseWrapper.getThisActivity());
		assertSame(wrapper, PurchaseWrapper.getPluginInstance());
		assertSame(wrapper, UnityPlayer.currentActivity);
	}

	@Test
	public void launcherStartsTheNamedClassWithActionMain() {
		PurchaseWrapper wrapper = Robolectric.buildActivity(PurchaseWrapper.class).create().get();
		PurchaseActivityLauncher.launchActivity(PurchaseWrapper.class.getName(), wrapper);
		Intent started = shadowOf(wrapper).getNextStartedActivity();
		// The launcher's intent carries ACTION_MAIN and targets the class named by the string.
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertEquals(PurchaseWrapper.class.getName(), started.getComponent().getClassName());
	}
}
