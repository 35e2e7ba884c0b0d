/* Stand-in for ShareSDK's Platform: signs in the device's local identity, shares and follows without posting anywhere, lists no friends. */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
	// action codes as the callers read them: 2 friend list, 8 user info
	private static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	private static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_USER_INFOR = 8;
	private static final int ACTION_SHARE = 9;

	private final Context context;
	private final String name;
	private final PlatformDb db;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
		this.db = new PlatformDb(context, name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Completes at once without asking the user, whereas ShareSDK runs the platform's own
	 * authorization.
	 */
	public void authorize() {
		db.signIn(context);
		complete(ACTION_AUTHORIZING, new HashMap<String, Object>());
	}

	/**
	 * Reports the device model in every name field, whereas ShareSDK fetches the account's profile
	 * from the platform.
	 */
	public void showUser(String account) {
		db.signIn(context);
		// the profile of the local identity, under the field names the callers read per platform
		HashMap<String, Object> res = new HashMap<String, Object>();
		String nick = Build.MODEL;
		res.put("nick", nick);
		res.put("sex", Integer.valueOf(0)); // gender not known
		res.put("name", nick);
		res.put("nickname", nick);
		res.put("username", nick);
		complete(ACTION_USER_INFOR, res);
	}

	public void followFriend(String account) {
		complete(ACTION_FOLLOWING_USER, new HashMap<String, Object>());
	}

	public void listFriend(int count, int page, String account) {
		complete(ACTION_GETTING_FRIEND_LIST, new HashMap<String, Object>());
	}

	/**
	 * Posts nothing, whereas ShareSDK sends the content to the platform.
	 */
	public void share(ShareParams params) {
		complete(ACTION_SHARE, new HashMap<String, Object>());
	}

	public void removeAccount() {
		db.removeAccount();
	}

	// reports on the main thread to the listener set at that time
	private void complete(final int action, final HashMap<String, Object> res) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, action, res);
				}
			}
		});
	}

	public static class ShareParams {
		public String text;
		public String imageUrl;
		public String imagePath;
	}
}
