/*
 * Entry activity for deep-link intents. It records which kind of link arrived as three integer
 * flags, plus any payload string, in the package's ".v2.playerprefs" preferences file. It then
 * hands over to PurchaseWrapper after a short delay. A flag value of 1 means that kind of link was
 * received. A value of 3 means the intent carried no matching link. A value of 2 means there was
 * no intent at all. The handover works through a static activity reference and a static Handler,
 * so onCreate must set the reference before the delayed message fires.
 */
package com.OBBEREL.IntentReceive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.androidpurchaseplugin.PurchaseWrapper;

public class IntentReceiveActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();
		Log.d("invite", context.getPackageName());
		
		// The file name is built from the package name, so every build variant gets its own file.
		SharedPreferences preference =
				context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
		
		final SharedPreferences.Editor editor = preference.edit();
		
		Intent intent = getIntent();
		// With no intent, all three flags are set to 2 and committed, and the method returns
		// before the handover is scheduled.
		if (intent == null) {
			editor.putInt("inviteProc", 2);
			editor.putInt("sessionProc", 2);
			editor.putInt("migrateProc", 2);
			editor.commit();
			return;
		}
		
		// Each flag stays 3 unless the URI host selects that kind, so at most one becomes 1. For
		// example, host "invitation" with friend_code=X gives invite 1, session 3, migrate 3.
		int inviteProc  = 3;
		int sessionProc = 3;
		int migrateProc = 3;
		
		Uri uri=intent.getData();
		if (uri!=null) {
			Log.d("invite", "uri=" + uri.toString());
			Log.d("invite", "uri.getScheme()=" + uri.getScheme());
			// Only URIs with the app's own scheme and a non-null host are examined. Any other URI
			// leaves all flags at 3.
			if(uri.getScheme().equals("blackknightstrikers-app") && uri.getHost()!=null) {
				Log.d("invite", "uri.getHost()=" + uri.getHost());
				Log.d("invite", "uri.getPath()=" + uri.getPath());
				Log.d("invite", "uri.getEncPath()=" + uri.getEncodedPath());

				
				if (uri.getHost().equals("invitation")) {
					// A missing friend_code gives null here, and putString with a null value
					// removes the stored key.
					String friend_code = uri.getQueryParameter("friend_code");
					inviteProc = 1;
					editor.putString("invitation", friend_code);
				} else if (uri.getHost().equals("xflag-connect")) {
					String session_code = uri.getQueryParameter("session");
					sessionProc = 1;
					editor.putString("session", session_code);
				} else if (uri.getHost().equals("migrate")) {
					Log.d("migrate", "push param");
					// A migrate link stores no payload, only its flag.
					migrateProc = 1;
				}				
			}
		}
		// The ints are concatenated as text, so the log shows digits back to back, such as "313".
		Log.d("migrate", "write invite, session, migrate " + inviteProc + sessionProc + migrateProc);
		
		editor.putInt("migrateProc", migrateProc);
		Log.d("migrate", "wrote migrate");
		editor.putInt("inviteProc", inviteProc);
		editor.putInt("sessionProc", sessionProc);
		// commit writes synchronously, so the values are stored before the next activity is
		// started.
		editor.commit();
		
		// Reads the values back with -1 as the default, so a failed write would show as -1.
		Log.d("migrate", "mig put >> " + 
				preference.getInt("inviteProc", -1) + 
				preference.getInt("sessionProc", -1) + 
				preference.getInt("migrateProc", -1)
				);
		
		// Kept in a static field because the static handler below has no other way to reach this
		// activity.
		mThisActivity = this;
		// The 10 ms delay lets onCreate return before the next activity is started.
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
		
    }

	private static Activity mThisActivity = null;
	private static Handler mMoveActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clearing the reference after finish makes any later message a no-op and releases the
			// activity.
			if(mThisActivity != null) {
				Intent intent
					= new Intent(mThisActivity.getApplication(), PurchaseWrapper.class);
				if(intent != null) {
					mThisActivity.startActivity(intent);
					mThisActivity.finish();
					mThisActivity = null;
				}
			}
		}
	};
    
    /**
     * Back presses are swallowed so the user cannot leave this screen before the handover.
     */
    @Override
    public void onBackPressed(){}	

}
