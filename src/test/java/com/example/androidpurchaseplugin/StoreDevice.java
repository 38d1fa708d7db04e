package com.example.androidpurchaseplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.StandInPlayStore;

import org.json.JSONException;

/**
 * Installs the stand-in Play store on the Robolectric device with two products, as a device
 * would: the service query finds it and bindService connects to it.
 */
public class StoreDevice {
	public static StandInPlayStore install(Application app) throws JSONException {
		StandInPlayStore store = new StandInPlayStore(app);
		store.addProduct("gem.small", "Small gem pack", "$0.99", "10 gems");
		store.addProduct("gem.large", "Large gem pack", "$4.99", "60 gems");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		return store;
	}
}
