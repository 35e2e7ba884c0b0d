/*
 * Runs a prosody chat server as a child process for the tests. start picks a free port, gives the
 * server a fresh data directory named after that port, waits until it accepts connections and
 * points both the app's ConnectionManager and the Backend at that port; stop restores both and
 * ends the process. register, signIn and connect set up users: one through the backend, one as the
 * app's login, one as an independent Smack client.
 */
package com.veldalin.clock.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.util.ConnectionManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

/** The chat server (stubs/prosody) for tests: its own on a free port, fresh data, stopped after; users made through the backend. */
public class ChatServer {
	private static Process process;
	private static int port;

	public static void start() throws Exception {
		// Binding to port 0 yields a free port. The socket is closed at once so that prosody can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = new File("target/prosody-" + port);
		data.mkdirs();
		// -F keeps prosody in the foreground, so destroy and waitFor act on the server itself.
		ProcessBuilder pb = new ProcessBuilder("prosody", "--config", "stubs/prosody/chat.cfg.lua", "-F");
		pb.environment().put("CHAT_DATA", data.getAbsolutePath());
		pb.environment().put("CHAT_PORT", String.valueOf(port));
		process = pb.redirectErrorStream(true).redirectOutput(new File(data, "log")).start();
		// Polls up to 100 × 100 ms, about 10 s. start returns even if the server never listens.
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
		// Drops any existing app connection, so that the next login uses the new port.
		ConnectionManager.getInstance().disconnect(true);
		ConnectionManager.port = Backend.chatPort = port;
	}

	public static void stop() throws InterruptedException {
		ConnectionManager.getInstance().disconnect(true);
		ConnectionManager.port = 0;
		// Backend.chatPort goes back to 5222 and ConnectionManager.port to 0 for tests run without
		// this server.
		Backend.chatPort = 5222;
		process.destroy();
		process.waitFor();
	}

	private static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Registers a user at the backend (which makes the chat account); returns data {userId, session, pwd}. */
	public static JSONObject register(String nick) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		q.put("bindType", "1");
		// nanoTime makes each bind number unique, so the same nickname can be registered in every
		// test.
		q.put("bindNo", nick + System.nanoTime());
		q.put("nickNm", nick);
		// The password is derived from the nickname; connect later logs in with the returned pwd
		// lowercased.
		q.put("pwd", "Pw" + nick.hashCode());
		return new JSONObject(ApiClient.postMultipart(q, null, "file")).getJSONObject("data");
	}

	/** Makes the user the app's logged-in user. */
	public static void signIn(JSONObject user, String nick) throws Exception {
		MyApplication app = MyApplication.getInstance();
		app.setUserId(user.getString("userId"));
		app.setSession(user.getString("session"));
		app.setPassword(user.getString("pwd"));
		app.setNickname(nick);
	}

	/** A second client on its own connection, for the other user. */
	public static XMPPConnection connect(JSONObject user) throws Exception {
		ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", port, "chat.example");
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(cfg);
		c.connect();
		// The resource is "test", so this client does not share the app's session.
		c.login(user.getString("userId"), user.getString("pwd").toLowerCase(), "test");
		return c;
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// 200 polls 50 ms apart give the 10 s limit. false is returned rather than thrown, so
		// callers wrap it in assertTrue.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
