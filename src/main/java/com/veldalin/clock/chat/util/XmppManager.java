/*
 * Drives one-to-one chat over the connection that ConnectionManager shares. login, sendMessage,
 * release and disconnect hand their work to MyApplication.execute. send calls connect directly,
 * and connect logs in the current ChatManager user and re-attaches a listener that routes every
 * chat-type message to receive. Both directions end with a StoredMessage row saved through
 * AlarmDbHelper and a MY_RECEIVER_UPXMPP broadcast naming the other party, so screens refresh from
 * the database. Incoming messages also raise a notification unless that party's chat is the one
 * open.
 */
package com.veldalin.clock.chat.util;

import android.content.Context;
import android.content.Intent;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chart.FormClient;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.chat.model.ChatMessage;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.util.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 当前用户的私信（与群聊共用 ConnectionManager 的连接）：收到的存进 AlarmDbHelper 并广播，
 * 那人的聊天没打开时在通知栏提醒（62347）；发出的也存下
 */
public class XmppManager {
	/** 私信通知的 id，回到前台时清掉 */
	public static final int NOTIFY_ID = 62347;
	private static XmppManager instance;

	/**
	 * A single listener object lives as long as the instance, so connect can remove it by identity
	 * before adding it again and never leaves two registrations.
	 */
	private final PacketListener listener = new PacketListener() {
		public void processPacket(Packet packet) {
			receive((Message) packet);
		}
	};

	/** 应用只有一个 Application，用时取 MyApplication */
	public static synchronized XmppManager getInstance(Context context) {
		if (instance == null) {
			instance = new XmppManager();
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
			// 断开（disconnect）会清掉监听，每次重新加上
			connection.removePacketListener(listener);
			connection.addPacketListener(listener, new MessageTypeFilter(Message.Type.chat));
			// Login is skipped while the connection is still authenticated, so repeated calls from
			// send cost only the listener swap.
			if (!connection.isAuthenticated()) {
				// Puts PLAIN first in Smack's SASL preference list before the login.
				SASLAuthentication.supportSASLMechanism("PLAIN", 0);
				connection.login(me.getUserName(), me.getPassword().toLowerCase(), "mobile_client_android");
			}
			// The flag is set only after a successful login; logout clears it.
			MyApplication.getInstance().xmppEnabled = true;
			return true;
		} catch (Exception e) {
			// 没连上（IllegalStateException）或登录被拒（XMPPException）
			Logger.log("xmpp", "login failed: " + e);
			return false;
		}
	}

	/** 在后台线程发出 */
	public void sendMessage(final ChatMessage msg) {
		MyApplication.execute(new Runnable() {
			public void run() {
				send(msg, true);
			}
		});
	}

	/** 发出（deliver 为 false 时不发，如附件没传上去）并存下，发不出的记为 SEND_ERROR；再广播刷新 */
	public void send(ChatMessage msg, boolean deliver) {
		boolean sent = false;
		// connect may open the network connection here, so send belongs on a background thread, as
		// sendMessage arranges.
		if (deliver && connect()) {
			try {
				ConnectionManager.getInstance().getConnection().sendPacket(msg.toPacket());
				sent = true;
			} catch (IllegalStateException e) {
				Logger.log("xmpp", "send failed: " + e);
			}
		}
		// The conversation key is the local part of the recipient's JID; for example,
		// 12345@host/res gives 12345.
		String talker = StringUtils.parseName(msg.getTo());
		// Outgoing rows use the recipient as target and this user as sender, but carry the
		// recipient's nickname and photo, so the conversation list shows the other party.
		StoredMessage row = row(talker, ChatManager.getInstance().getUserName(), msg.getContent(), msg.getType(),
				msg.getNickName(), msg.getPhoto(), "OUT");
		row.setExtra(msg.getAttribute());
		// The user's own messages are stored as read, so they never add to the unread count.
		row.setReadState("READ_YES");
		row.setSendStatus(sent ? "SEND" : "SEND_ERROR");
		AlarmDbHelper.getInstance(MyApplication.getInstance()).saveMessage(row);
		broadcast(4, talker);
	}

	/** 收到私信：存下，广播给聊天和主界面；正在和那人聊天时不提醒 */
	void receive(Message m) {
		// Messages without a body are dropped before anything is stored or broadcast.
		if (m.getBody() == null) {
			return;
		}
		MyApplication app = MyApplication.getInstance();
		String from = StringUtils.parseName(m.getFrom());
		Object type = m.getProperty("type");
		// The type property falls back to 1 when it is missing or not an Integer; types 2 and 3
		// below choose the voice and image notification text.
		StoredMessage row = row(from, from, m.getBody(), type instanceof Integer ? (Integer) type : 1,
				(String) m.getProperty("nickName"), (String) m.getProperty("photo"), "IN");
		row.setExtra((String) m.getProperty("attribute"));
		// Compares the sender's local name with the talker open in FormClient; on a match the row
		// is stored as read and no notification is posted.
		boolean open = String.valueOf(FormClient.currentTalkerId).equals(from);
		row.setReadState(open ? "READ_YES" : "READ_NO");
		row.setSendStatus("SEND");
		AlarmDbHelper.getInstance(app).saveMessage(row);
		broadcast(2, from);
		app.sendBroadcast(new Intent("android.intent.action.MY_RECEIVER").putExtra("IfExitXmpp", 1));
		if (!open) {
			// These extras let FormClient open this conversation: taid is the sender's local name,
			// and xmppUser is the bare address without the resource.
			Intent intent = new Intent(app, FormClient.class).putExtra("taid", from)
					.putExtra("xmppUser", StringUtils.parseBareAddress(m.getFrom()))
					.putExtra("NickNm", row.getNickName()).putExtra("Photo", row.getHeadUrl()).putExtra("WupCnt", "");
			String text = row.getType() == 2 ? "发来一段语音" : row.getType() == 3 ? "发来一张图片" : m.getBody();
			// Every private-message notification uses NOTIFY_ID, so a newer one replaces the
			// previous one in the status bar.
			NotificationHelper.show(intent, app, R.drawable.ic_clock_alarm_selected, "新消息", row.getNickName(), text,
					NOTIFY_ID, 0, true);
		}
	}

	/**
	 * Fills the fields both directions share; category 1 keeps the rows out of the system (2) and
	 * wake-up (4) groups, so getLetters lists them.
	 */
	private static StoredMessage row(String talker, String sender, String content, int type, String nickName,
			String headUrl, String direction) {
		StoredMessage row = new StoredMessage();
		row.setTargetId(talker);
		row.setSender(sender);
		row.setContent(content);
		row.setType(type);
		row.setNickName(nickName);
		row.setHeadUrl(headUrl);
		row.setCategory(1);
		row.setDirection(direction);
		return row;
	}

	/** MY_RECEIVER_UPXMPP：UpXmpp 2 收到新消息，4 发出的消息状态变了；XMPPMSGTAID 为对方的 id */
	private static void broadcast(int what, String talker) {
		MyApplication.getInstance().sendBroadcast(new Intent("android.intent.action.MY_RECEIVER_UPXMPP")
				.putExtra("UpXmpp", what).putExtra("XMPPMSGTAID", talker));
	}

	/** 退出登录：断开，网络恢复时不再重连 */
	public void logout() {
		MyApplication.getInstance().xmppEnabled = false;
		disconnect();
	}

	/** 丢弃连接，下一个用户登录时重建 */
	public void release() {
		// Unlike disconnect, this also drops the connection object, so the next getConnection
		// builds a new one.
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
