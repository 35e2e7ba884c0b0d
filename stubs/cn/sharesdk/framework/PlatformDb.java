/* Stand-in for ShareSDK's PlatformDb: the signed-in local identity of one platform, kept in SharedPreferences. */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class PlatformDb {
	private final SharedPreferences prefs;

	PlatformDb(Context context, String platform) {
		prefs = context.getSharedPreferences("sharesdk_" + platform, Context.MODE_PRIVATE);
	}

	// The local identity: the user id is the device's ANDROID_ID, the token is issued at the first sign-in
	void signIn(Context context) {
		if (getToken() != null) {
			return;
		}
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		prefs.edit().putString("userId", id).putString("token", UUID.randomUUID().toString()).commit();
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public String getUserId() {
		return prefs.getString("userId", null);
	}

	void removeAccount() {
		prefs.edit().clear().commit();
	}
}
