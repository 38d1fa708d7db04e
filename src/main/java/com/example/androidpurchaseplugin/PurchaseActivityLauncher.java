/*
 * Starts an activity of the caller's own package, named by class, through an explicit ACTION_MAIN
 * intent.
 */
package com.example.androidpurchaseplugin;

import android.app.Activity;
import android.content.Intent;

public class PurchaseActivityLauncher {

	public static void launchActivity(String type ,Activity m_activity)
	{
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.setClassName(m_activity, type);
		m_activity.startActivity(i);
	}

}
