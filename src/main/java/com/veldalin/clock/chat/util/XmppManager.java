package com.veldalin.clock.chat.util;

import android.content.Context;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.util.Logger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 当前用户的 XMPP 连接
 */
public class XmppManager {
	private static XmppManager instance;
	private final Context context;
	private XMPPConnection connection;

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

	private synchronized void connect() {
		MyApplication app = MyApplication.getInstance();
		String user = app.getXmppUser();
		if (user == null) {
			return;
		}
		try {
			if (connection == null) {
				ConnectionConfiguration config = new ConnectionConfiguration(
						context.getString(R.string.xmpp_host),
						Integer.parseInt(context.getString(R.string.xmpp_port)), app.getDomain());
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				connection = new XMPPConnection(config);
			}
			if (!connection.isConnected()) {
				connection.connect();
			}
			if (!connection.isAuthenticated()) {
				connection.login(StringUtils.parseName(user), app.getPassword());
			}
			app.xmppEnabled = true;
		} catch (XMPPException e) {
			Logger.log("xmpp", "login failed: " + e);
		}
	}

	public synchronized void disconnect() {
		if (connection != null && connection.isConnected()) {
			connection.disconnect();
		}
	}
}
