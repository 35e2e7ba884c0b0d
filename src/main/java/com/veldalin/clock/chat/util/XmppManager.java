package com.veldalin.clock.chat.util;

import android.content.Context;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.util.Logger;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 当前用户的 XMPP 连接（与群聊共用 ConnectionManager 的连接）
 */
public class XmppManager {
	private static XmppManager instance;
	private final Context context;

	private XmppManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized XmppManager getInstance(Context context) {
		if (instance == null) {
			instance = new XmppManager(context);
		}
		return instance;
	}

	/** 在后台线程连接服务器并登录当前用户 */
	public void login() {
		MyApplication.execute(new Runnable() {
			public void run() {
				connect();
			}
		});
	}

	/** 连上并登录（与群聊相同：密码小写，资源 mobile_client_android）；未登录用户时返回 false */
	synchronized boolean connect() {
		ChatManager me = ChatManager.getInstance();
		if (me.getUserName() == null || me.getPassword() == null) {
			return false;
		}
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		try {
			if (!connection.isAuthenticated()) {
				SASLAuthentication.supportSASLMechanism("PLAIN", 0);
				connection.login(me.getUserName(), me.getPassword().toLowerCase(), "mobile_client_android");
			}
			MyApplication.getInstance().xmppEnabled = true;
			return true;
		} catch (Exception e) {
			// 没连上（IllegalStateException）或登录被拒（XMPPException）
			Logger.log("xmpp", "login failed: " + e);
			return false;
		}
	}

	/** 退出登录：断开，网络恢复时不再重连 */
	public void logout() {
		MyApplication.getInstance().xmppEnabled = false;
		disconnect();
	}

	/** 丢弃连接，下一个用户登录时重建 */
	public void release() {
		MyApplication.execute(new Runnable() {
			public void run() {
				ConnectionManager.getInstance().disconnect(true);
			}
		});
	}

	/** 在后台线程断开 */
	public void disconnect() {
		MyApplication.execute(new Runnable() {
			public void run() {
				ConnectionManager.getInstance().disconnect(false);
			}
		});
	}
}
