/*
 * Checks Plugin's two static helpers under Robolectric: CreateUUID and CheckRoot.
 */
package com.Ellelia.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	@Test
	public void createUUIDAnswersANewUUIDEachCall() {
		String uuid = Plugin.CreateUUID();
		// The round trip through UUID.fromString shows the value is in canonical form, and a
		// second call must give a different one.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertNotEquals(uuid, Plugin.CreateUUID());
	}

	@Test
	public void checkRootNeedsACurrentActivityAndFindsSuperuserApps() {
		// Without a current activity CheckRoot answers false; once the activity's package manager
		// has a package of the listed name installed, it answers true.
		UnityPlayer.currentActivity = null;
		assertFalse(Plugin.CheckRoot());

		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
		PackageInfo superuser = new PackageInfo();
		superuser.packageName = "eu.chainfire.supersu";
		shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(superuser);
		assertTrue(Plugin.CheckRoot());
	}
}
