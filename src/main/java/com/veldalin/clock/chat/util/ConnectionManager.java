/*
 * Keeps one lazily built, unencrypted XMPP connection that private and group chat share. The
 * constructor runs once through getInstance and registers Smack parsers for delay stamps and
 * multi-user-chat extensions before any connection exists, so packets read later carry typed
 * extensions. getConnection builds the connection on first use from the resource host, the port
 * and the application's domain. It also reconnects whenever it finds the connection down.
 * disconnect(true) drops the object, so the next getConnection starts from a fresh configuration;
 * every method that touches the connection is synchronized on the single instance.
 */
package com.veldalin.clock.chat.util;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.util.Logger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;

/**
 * 私聊和群聊共用的 XMPP 连接，服务器地址和端口取 R.string.xmpp_host / xmpp_port
 */
public class ConnectionManager {
	private static ConnectionManager instance;
	/** 服务器端口，未设置时取 R.string.xmpp_port */
	public static int port;
	private XMPPConnection connection;

	private ConnectionManager() {
		ProviderManager pm = ProviderManager.getInstance();
		// 群聊历史消息的延时标记：旧式 jabber:x:delay 和服务器发的 urn:xmpp:delay 都解析成 DelayInformation
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInformationProvider());
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
	}

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	/** 不会返回 null；没连上时先连（连不上时返回未连接的） */
	public synchronized XMPPConnection getConnection() {
		if (connection == null) {
			MyApplication app = MyApplication.getInstance();
			// The parsed resource value is cached in the static field, so resources are read for
			// the port only once per process.
			if (port == 0) {
				port = Integer.parseInt(app.getString(R.string.xmpp_port));
			}
			ConnectionConfiguration config = new ConnectionConfiguration(app.getString(R.string.xmpp_host), port,
					app.getDomain());
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			connection = new XMPPConnection(config);
		}
		if (!connection.isConnected()) {
			try {
				// A failed connect is only logged, so callers receive an unconnected object;
				// XmppManager.connect relies on the later login or send throwing and catches that.
				connection.connect();
			} catch (XMPPException e) {
				Logger.log("xmpp", "connect failed: " + e);
			}
		}
		return connection;
	}

	/** 断开；release 后还丢弃连接，下次新建一个（换用户登录时） */
	public synchronized void disconnect(boolean release) {
		if (connection != null && connection.isConnected()) {
			connection.disconnect();
		}
		if (release) {
			// Nulling makes the next getConnection build a new configuration, reading host and
			// domain again, instead of reconnecting the old object.
			connection = null;
		}
	}
}
