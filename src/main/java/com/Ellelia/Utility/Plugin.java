/*
 * Reports to the Unity side whether the device looks rooted, and also hands out random UUID
 * strings. CheckRoot runs two probes through the application context of Unity's current activity.
 * The first probe looks for any package from a fixed list of superuser-manager packages. The
 * second probe tries to start an "su" process. The device counts as rooted if either probe
 * succeeds. Without a current activity or context, CheckRoot answers false and runs no probe.
 */
package com.Ellelia.Utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class Plugin {
	/**
	 * Each call returns a fresh random (version 4) UUID in its 36-character hyphenated text form.
	 */
	public static String CreateUUID(){
		return UUID.randomUUID().toString();
	}
	/*
	 * SUコマンドが利用できるかチェックする(Rootチェックでもっとも単純な方法) 
	 */
	private static boolean CheckSu() {
	    // The result stays true unless exec throws, which is the usual outcome when no su binary
	    // can be started.
	    boolean blnRet = true;
	
	    try {
	        /* suコマンド実行 */
	        Process process = Runtime.getRuntime().exec("su");
	        // Only whether exec could start the process matters, so it is destroyed at once with
	        // nothing written to it or read from it.
	        process.destroy();
	        Log.d( "debug", "checkSu true" );
	    } catch (Exception e) {
	        /* suコマンドが使用できない */
	        blnRet = false;
	    }
	
	    return blnRet;
	}

	/*
	 * Superuserアプリが存在するかチェックする。
	 */
	private static boolean CheckSuperuser( Context mContext, String packageName ) {
	    // getApplicationInfo throws for a package that is not installed, and the catch turns that
	    // into false.
	    boolean blnRet = true;
	
	    try {
	        /* Superuserアプリの情報取得を試みる。 */
	        mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	    } catch (Exception e) {
	        /* Superuserアプリが無い */
	        blnRet = false;
	    }
	
	    return blnRet;
	}

	private static boolean CheckSuperuserByList( Context mContext) {
		// The short-circuit || stops at the first installed package, so the later lookups are
		// skipped.
		return CheckSuperuser( mContext, "com.noshufou.android.su") || 
			CheckSuperuser( mContext, "eu.chainfire.supersu") ||
			CheckSuperuser( mContext, "com.qine.su" ) || 
			CheckSuperuser( mContext, "com.koushikdutta.superuser" ) || 
			CheckSuperuser( mContext, "com.noshufou.android.su.elite" );
	}

	// Unity側からコールさせるRoot判定
	public static boolean CheckRoot(){
		//Root判定
		boolean isRooted = false;

		if(UnityPlayer.currentActivity != null)
		{
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			if(context != null) {
				//Rootチェック
				if (!CheckSuperuserByList( context ) && !CheckSu() ) {
				    //デバイスはroot化されていない
					isRooted = false;
				} else {
					// Either probe alone is enough. The su process is only started when no listed
					// package was found.
					isRooted = true;
				}
			}
		}

		return isRooted;
	}
}
