/*
 * Robolectric tests for the MucChat group room, against a ChatServer and a Backend started once
 * for the whole class. A second XMPP connection joins the same room as another user, to send
 * messages and to collect the groupchat messages the app sends. rows() reads the list adapter and
 * labels each message row as incoming or outgoing. The tests check that a sent message arrives
 * exactly once and that both directions come back as history when the screen is reopened. They
 * also check that a camera picture, taken across an activity recreation, and a gallery picture
 * given as a content URI both reach the room as image messages.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.chat.ChatServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MucChatTest {
	private static final Backend backend = new Backend();

	@BeforeClass
	public static void startServers() throws Exception {
		ChatServer.start();
		// The value returned by start is used as the port in the base URL.
		UrlBuilder.baseUrl = "http://127.0.0.1:" + backend.start(0);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		backend.stop();
		ChatServer.stop();
	}

	/** The rows as the user sees them: "IN:text" or "OUT:text". */
	private static List<String> rows(MucChat chat) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		ListAdapter a = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// Position 0 is skipped, so one message gives a rows() size of 1.
		for (int i = 1; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			// A row counts as outgoing when its view contains a textfail view.
			rows.add((v.findViewById(R.id.textfail) != null ? "OUT:" : "IN:")
					+ ((TextView) v.findViewById(R.id.formclient_row_msg)).getText());
		}
		return rows;
	}

	/**
	 * Waits until the activity's MultiUserChat exists and has joined the room.
	 */
	private static MucChat open() throws Exception {
		final MucChat chat = Robolectric.buildActivity(MucChat.class).setup().get();
		assertTrue(ChatServer.await(() -> chat.multiUserChat != null && chat.multiUserChat.isJoined()));
		return chat;
	}

	@Test
	public void roomMessagesReachEachOtherOnceAndComeBackAsHistory() throws Exception {
		JSONObject a = ChatServer.register("甲"), b = ChatServer.register("乙");
		// The app is signed in as the first user; the second user talks through the separate
		// connection below.
		ChatServer.signIn(a, "甲");
		XMPPConnection other = ChatServer.connect(b);
		MultiUserChat room = new MultiUserChat(other, "argentina4@conference.chat.example");
		room.join("乙");
		// The collector is made before the app sends anything, so no later groupchat message is
		// lost.
		PacketCollector received = other.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));

		ActivityController<MucChat> first = Robolectric.buildActivity(MucChat.class).setup();
		final MucChat chat = first.get();
		assertTrue(ChatServer.await(() -> chat.multiUserChat != null && chat.multiUserChat.isJoined()));
		// With empty input, the send button starts out disabled.
		assertFalse(chat.sendButton.isEnabled());
		Message hello = room.createMessage();
		hello.setBody("你好[f001][f020]");
		hello.setProperty("senderId", b.getString("userId"));
		hello.setProperty("nickname", "乙");
		room.sendMessage(hello);
		assertTrue(ChatServer.await(() -> rows(chat).size() == 1));
		TextView row = (TextView) chat.listView.getAdapter().getView(1, null, chat.listView).findViewById(R.id.formclient_row_msg);
		// The two bracketed codes become two ImageSpans, while the row text keeps the raw codes
		// that rows() prints.
		assertEquals(2, ((Spanned) row.getText()).getSpans(0, row.length(), ImageSpan.class).length);

		chat.inputText.setText("大家好");
		chat.sendButton.performClick();
		Message got = null;
		// Waits 5 s for the first copy and then 500 ms for each further packet. A second copy of
		// the text fails the null check, so the message must arrive exactly once.
		for (Message m; (m = (Message) received.nextResult(got == null ? 5000 : 500)) != null;) {
			if ("大家好".equals(m.getBody())) {
				assertEquals(null, got);
				got = m;
			}
		}
		assertNotNull(got);
		// The pause and idle give the room echo time to reach the UI; the row list must still show
		// the sent text once, as outgoing.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[IN:你好[f001][f020], OUT:大家好]", rows(chat).toString());

		// The first screen is destroyed before reopening. The new screen must rebuild both rows
		// from history, in the same order and with the same direction.
		first.pause().stop().destroy();
		final MucChat again = open();
		assertTrue(ChatServer.await(() -> rows(again).size() == 2));
		assertEquals("[IN:你好[f001][f020], OUT:大家好]", rows(again).toString());
		other.disconnect();
	}

	/**
	 * Writes a 40x30 JPEG at quality 90 to path and returns the path.
	 */
	public static String jpeg(String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return path;
	}

	@Test
	public void aPickedOrTakenPictureReachesTheRoom() throws Exception {
		ChatServer.signIn(ChatServer.register("甲"), "甲");
		XMPPConnection other = ChatServer.connect(ChatServer.register("乙"));
		MultiUserChat room = new MultiUserChat(other, "argentina4@conference.chat.example");
		room.join("乙2");
		PacketCollector received = other.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		ActivityController<MucChat> controller = Robolectric.buildActivity(MucChat.class).setup();
		final MucChat chat = controller.get();
		assertTrue(ChatServer.await(() -> chat.multiUserChat != null && chat.multiUserChat.isJoined()));

		// Registers Gallery under the MediaStore authority, so content URIs for images resolve to
		// the row it returns.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// 拍照时界面被回收重建
		chat.attachGrid.performItemClick(null, 1, 1);
		jpeg(chat.photoPath);
		// The recreated instance must still know photoPath to handle result 101 with no data.
		MucChat again = controller.recreate().get();
		again.onActivityResult(101, Activity.RESULT_OK, null);
		// 相册给的是 content:// 地址
		Gallery.path = jpeg(new File(again.getCacheDir(), "pick.jpg").getPath());
		again.onActivityResult(100, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));

		int pictures = 0;
		// Counts up to two image messages whose body is an http URL, waiting up to 5 s for each
		// packet.
		for (Message m; pictures < 2 && (m = (Message) received.nextResult(5000)) != null;) {
			if ("image".equals(m.getProperty("contentType")) && m.getBody().startsWith("http")) {
				pictures++;
			}
		}
		assertEquals(2, pictures);
		other.disconnect();
	}

	/** 媒体库：相册里一张图片，路径在 _data 列；拍照前的登记什么也不回（其余同通讯录） */
	public static class Gallery extends FriendsScreensTest.Contacts {
		public static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", "_data", "orientation" });
			c.addRow(new Object[] { 1, "pick.jpg", path, 0 });
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			return new Bundle();
		}
	}
}
