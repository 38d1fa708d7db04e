/*
 * Feeds links to IntentReceiveActivity and checks what it writes to the app's player prefs and
 * which activity it starts next.
 */
package com.OBBEREL.IntentReceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.example.androidpurchaseplugin.PurchaseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {
	/**
	 * The prefs file is cleared first so each link is judged from empty values; a null link gives
	 * an intent with no data.
	 */
	private SharedPreferences receive(String link) {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
		Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
		Robolectric.buildActivity(IntentReceiveActivity.class, intent).create();
		return prefs;
	}

	/**
	 * Joins inviteProc, sessionProc and migrateProc as digits in that order, each 0 when unset;
	 * for example "133" means inviteProc 1 and the other two 3.
	 */
	private String flags(SharedPreferences prefs) {
		return "" + prefs.getInt("inviteProc", 0) + prefs.getInt("sessionProc", 0) + prefs.getInt("migrateProc", 0);
	}

	@Test
	public void linksSetTheirFlagsAndValues() {
		SharedPreferences prefs = receive("blackknightstrikers-app://invitation?friend_code=F123");
		assertEquals("133", flags(prefs));
		assertEquals("F123", prefs.getString("invitation", null));

		prefs = receive("blackknightstrikers-app://xflag-connect?session=S9");
		assertEquals("313", flags(prefs));
		assertEquals("S9", prefs.getString("session", null));

		assertEquals("331", flags(receive("blackknightstrikers-app://migrate")));
		// A link with an unknown host, another scheme, or no data at all sets all three flags to
		// 3.
		assertEquals("333", flags(receive("blackknightstrikers-app://other?session=S9")));
		assertEquals("333", flags(receive("https://invitation?friend_code=F123")));
		assertEquals("333", flags(receive(null)));
	}

	@Test
	public void forwardsToPurchaseWrapperAndFinishes() {
		IntentReceiveActivity activity = Robolectric.buildActivity(IntentReceiveActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("blackknightstrikers-app://migrate"))).create().get();
		// Nothing is started during create; the forward to PurchaseWrapper appears only once the
		// main looper is advanced 10 ms, and by then the receiver is finishing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(PurchaseWrapper.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
