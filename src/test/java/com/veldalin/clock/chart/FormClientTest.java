/*
 * Robolectric tests for the one-to-one chat screen, run against a real chat server process and a
 * local backend that live for the whole class. Each test registers two users through the backend.
 * One becomes the app's logged-in user, and the other talks through a separate XMPP connection
 * held in the other field. The tests check text and emoji both ways, notifications for closed
 * chats under the alert switches, sending and viewing pictures, voice playback toggling and
 * deleting rows. Rows are read through the list adapter, and asynchronous steps are awaited with
 * ChatServer.await, which idles the main looper between polls.
 */
package com.veldalin.clock.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.AccountManagerMessageAlert;
import com.veldalin.clock.activity.ChatPicBrowseActivity;
import com.veldalin.clock.activity.MucChatTest;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.ChatServer;
import com.veldalin.clock.chat.util.ConnectionManager;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.db.AlarmDbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FormClientTest {
	private static final Backend backend = new Backend();
	/**
	 * Set by tests that open a second client, so that tearDown can close it.
	 */
	private XMPPConnection other;

	@BeforeClass
	public static void startServers() throws Exception {
		// The chat server must be started first, so that Backend.chatPort already holds its port
		// when the backend starts.
		ChatServer.start();
		UrlBuilder.baseUrl = "http://127.0.0.1:" + backend.start(0);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		backend.stop();
		ChatServer.stop();
	}

	@After
	public void tearDown() {
		if (other != null) {
			other.disconnect();
		}
		// Drops the app's connection after every test, so that the next test logs in afresh with
		// its own users.
		ConnectionManager.getInstance().disconnect(true);
	}

	/** The rows as the user sees them: "IN:text" or "OUT:text", "[图片]" for a picture. */
	private static List<String> rows(FormClient fc) {
		ListView list = (ListView) fc.findViewById(R.id.formclient_listview);
		ListAdapter a = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// Position 0 is skipped; the message rows start at position 1, which is also where the
		// other tests click and read.
		for (int i = 1; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			TextView text = (TextView) v.findViewById(R.id.formclient_row_msg);
			// A row counts as outgoing when it holds a textfail view. A row with no message text
			// view counts as a picture.
			rows.add((v.findViewById(R.id.textfail) != null ? "OUT:" : "IN:") + (text == null ? "[图片]" : text.getText()));
		}
		return rows;
	}

	/** How many emoji pictures a text shows. */
	private static int pictures(CharSequence text) {
		// Assumes the row text is a Spanned; each emoji shows as one ImageSpan.
		return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length;
	}

	private static Intent talkTo(JSONObject user, String nick) throws Exception {
		return new Intent().putExtra("taid", user.getString("userId"))
				.putExtra("xmppUser", user.getString("userId") + "@chat.example").putExtra("NickNm", nick);
	}

	/** B (the app) talks with A (another client); returns B's open screen once B is logged in. */
	private FormClient openChat(JSONObject a, JSONObject b) throws Exception {
		ChatServer.signIn(b, "乙");
		other = ChatServer.connect(a);
		FormClient fc = Robolectric.buildActivity(FormClient.class, talkTo(a, "甲")).setup().get();
		// Building the screen is expected to log the app in; the wait holds until that connection
		// is authenticated.
		assertTrue(ChatServer.await(() -> ConnectionManager.getInstance().getConnection().isAuthenticated()));
		return fc;
	}

	private void from(JSONObject b, String body) throws Exception {
		// Addressed to b's chat id and sent on other, so it comes from the other user; the
		// nickName property travels with it.
		Message m = new Message(b.getString("userId") + "@chat.example", Message.Type.chat);
		m.setBody(body);
		m.setProperty("nickName", "甲");
		other.sendPacket(m);
	}

	@Test
	public void textGoesBothWaysAndTheOpenChatShowsIt() throws Exception {
		JSONObject a = ChatServer.register("甲"), b = ChatServer.register("乙");
		final FormClient fc = openChat(a, b);
		PacketCollector toA = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		from(b, "早上好[f001][f020]");
		assertTrue(ChatServer.await(() -> rows(fc).size() == 1));
		// The row keeps the raw emoji tokens as text, while the next check counts them as two
		// pictures.
		assertEquals("[IN:早上好[f001][f020]]", rows(fc).toString());
		ListView list = (ListView) fc.findViewById(R.id.formclient_listview);
		assertEquals(2, pictures(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.formclient_row_msg)).getText()));
		NotificationManager nm = (NotificationManager) fc.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the chat with the sender is open, no notification is expected.
		assertNull(shadowOf(nm).getNotification(XmppManager.NOTIFY_ID));

		((TextView) fc.findViewById(R.id.formclient_text)).setText("收到");
		// Tapping the first emoji grid cell inserts one emoji. The expected body "[f001]收到" shows
		// its token going before the typed text.
		fc.emojiGrid0.performItemClick(null, 0, 0);
		assertEquals(1, pictures(fc.messageInput.getText()));
		fc.findViewById(R.id.formclient_btsend).performClick();
		// Waits up to 5 s for the packet to reach the other client.
		Message got = (Message) toA.nextResult(5000);
		assertEquals("[f001]收到", got.getBody());
		assertTrue(ChatServer.await(() -> rows(fc).size() == 2));
		assertEquals("[IN:早上好[f001][f020], OUT:[f001]收到]", rows(fc).toString());
	}

	@Test
	public void aMessageForAClosedChatIsNotifiedAsTheAlertSwitchesSay() throws Exception {
		JSONObject a = ChatServer.register("甲"), b = ChatServer.register("乙");
		ChatServer.signIn(b, "乙");
		other = ChatServer.connect(a);
		// Logs in without opening the chat screen, so the incoming message arrives for a closed
		// chat.
		XmppManager.getInstance(MyApplication.getInstance()).login();
		assertTrue(ChatServer.await(() -> ConnectionManager.getInstance().getConnection().isAuthenticated()));
		from(b, "在吗");
		final NotificationManager nm = (NotificationManager) MyApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(ChatServer.await(() -> shadowOf(nm).getNotification(XmppManager.NOTIFY_ID) != null));
		// The notification must open the chat screen with the sender as the taid extra.
		Intent open = shadowOf(shadowOf(nm).getNotification(XmppManager.NOTIFY_ID).contentIntent).getSavedIntent();
		assertEquals(FormClient.class.getName(), open.getComponent().getClassName());
		assertEquals(a.getString("userId"), open.getStringExtra("taid"));
		final AlarmDbHelper db = AlarmDbHelper.getInstance(MyApplication.getInstance());
		// The message is also expected in the local store under the sender's id.
		assertEquals("在吗", db.getMessages(a.getString("userId"), 1, 20).get(0).getContent());

		// 消息提醒：关掉声音时提醒不响，关掉提醒时没有提醒
		nm.cancelAll();
		AccountManagerMessageAlert alert = Robolectric.buildActivity(AccountManagerMessageAlert.class).setup().get();
		// With the voice switch tapped, the next notification must not carry DEFAULT_SOUND.
		alert.findViewById(R.id.new_msg_alert_voice).performClick();
		from(b, "一");
		assertTrue(ChatServer.await(() -> shadowOf(nm).getNotification(XmppManager.NOTIFY_ID) != null));
		assertEquals(0, shadowOf(nm).getNotification(XmppManager.NOTIFY_ID).defaults & Notification.DEFAULT_SOUND);
		nm.cancelAll();
		// With the alert switch tapped, the message is still stored (the third one), but no
		// notification appears.
		alert.findViewById(R.id.new_msg_alert).performClick();
		from(b, "二");
		assertTrue(ChatServer.await(() -> db.getMessages(a.getString("userId"), 1, 20).size() == 3));
		// A short pause gives a late notification time to show before its absence is asserted.
		Thread.sleep(300);
		assertNull(shadowOf(nm).getNotification(XmppManager.NOTIFY_ID));
	}

	@Test
	public void aSentPictureOpensInTheViewer() throws Exception {
		JSONObject a = ChatServer.register("甲"), b = ChatServer.register("乙");
		final FormClient fc = openChat(a, b);
		PacketCollector toA = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		File picture = new File(fc.getCacheDir(), "pick.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Request code 100 is the gallery result here; the data URI points at the JPEG just
		// written.
		fc.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Message got = (Message) toA.nextResult(5000);
		// Picture messages carry a type property of 3 and a JSON body whose url field the viewer
		// later receives.
		assertEquals(3, got.getProperty("type"));
		String url = new JSONObject(got.getBody()).getString("url");
		assertTrue(ChatServer.await(() -> rows(fc).size() == 1));
		assertEquals("[OUT:[图片]]", rows(fc).toString());

		ListView list = (ListView) fc.findViewById(R.id.formclient_listview);
		// Tapping the picture row is expected to start the viewer with the same url.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent view = shadowOf(fc).getNextStartedActivity();
		assertEquals(url, view.getStringExtra("url"));
		final ChatPicBrowseActivity browse = Robolectric.buildActivity(ChatPicBrowseActivity.class, view).setup().get();
		// The viewer hides its progress view once loading ends; a drawable must then be set.
		assertTrue(ChatServer.await(() -> browse.findViewById(R.id.pb).getVisibility() == View.GONE));
		assertNotNull(((ImageView) browse.findViewById(R.id.img)).getDrawable());
	}

	@Test
	public void aTakenOrGalleryPictureIsSent() throws Exception {
		JSONObject a = ChatServer.register("甲"), b = ChatServer.register("乙");
		ChatServer.signIn(b, "乙");
		other = ChatServer.connect(a);
		PacketCollector toA = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ActivityController<FormClient> controller = Robolectric.buildActivity(FormClient.class, talkTo(a, "甲")).setup();
		Robolectric.setupContentProvider(MucChatTest.Gallery.class, MediaStore.AUTHORITY);
		// 拍照时界面被回收重建
		controller.get().attachGrid.performItemClick(null, 1, 1);
		MucChatTest.jpeg(controller.get().capturePath);
		FormClient fc = controller.recreate().get();
		fc.onActivityResult(101, Activity.RESULT_OK, null);
		assertEquals(3, ((Message) toA.nextResult(5000)).getProperty("type"));
		// 相册给的是 content:// 地址
		MucChatTest.Gallery.path = MucChatTest.jpeg(new File(fc.getCacheDir(), "pick.jpg").getPath());
		// The gallery result is a content URI with id 1, which the provider maps to Gallery.path.
		fc.onActivityResult(100, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
		assertEquals(3, ((Message) toA.nextResult(5000)).getProperty("type"));
	}

	@Test
	public void aSecondTapStopsAPlayingVoice() throws Exception {
		File voice = new File(MyApplication.getInstance().getCacheDir(), "v.amr");
		voice.createNewFile();
		// ShadowMediaPlayer needs media info for this data source, here 5000 ms long with no
		// preparation delay, or playback cannot start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		StoredMessage m = new StoredMessage();
		m.setTargetId("9");
		m.setContent(new JSONObject().put("localpath", voice.getPath()).toString());
		m.setType(2);
		m.setDirection("IN");
		AlarmDbHelper.getInstance(MyApplication.getInstance()).saveMessage(m);
		// The same object is saved again with a new type and content, giving a second row at
		// position 2.
		m.setType(StoredMessage.WOKEUPME); // 叫醒我的音乐那一行也一样
		m.setContent(new JSONObject().put("music", voice.getPath()).toString());
		AlarmDbHelper.getInstance(MyApplication.getInstance()).saveMessage(m);
		FormClient fc = Robolectric.buildActivity(FormClient.class, new Intent().putExtra("taid", "9")).setup().get();
		ListView list = (ListView) fc.findViewById(R.id.formclient_listview);
		// The first tap should paint the play view 0xff2b8fd6 and the second 0xff9e9e9e. Each view
		// is fetched anew after idling, since the adapter rebuilds it.
		for (int color : new int[] { 0xff2b8fd6, 0xff9e9e9e }) {
			list.getAdapter().getView(1, null, list).findViewById(R.id.play).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			View play = list.getAdapter().getView(1, null, list).findViewById(R.id.play);
			assertEquals(color, ((ColorDrawable) play.getBackground()).getColor());
		}
		assertFalse(fc.audioPlayer.isPlaying());
		// On the wake-up music row, the first tap starts playback and the second stops it.
		for (boolean playing : new boolean[] { true, false }) {
			list.getAdapter().getView(2, null, list).findViewById(R.id.play).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(playing, fc.audioPlayer.isPlaying());
		}
	}

	@Test
	public void deletingAMessageRemovesIt() throws Exception {
		AlarmDbHelper db = AlarmDbHelper.getInstance(MyApplication.getInstance());
		for (String text : new String[] { "一", "二" }) {
			StoredMessage m = new StoredMessage();
			m.setTargetId("10001");
			m.setContent(text);
			m.setType(1);
			m.setDirection("IN");
			db.saveMessage(m);
		}
		FormClient fc = Robolectric.buildActivity(FormClient.class, new Intent().putExtra("taid", "10001")).setup().get();
		assertEquals("[IN:一, IN:二]", rows(fc).toString());
		// The view of the first message row, which the menu info points at.
		final View row = ((ListView) fc.findViewById(R.id.formclient_listview)).getChildAt(1);
		// The item id 2 is taken as the delete action. The menu info names position 1, so the
		// first stored message "一" is removed from both the list and the store.
		fc.onMenuItemSelected(0, new RoboMenuItem(2) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(row, 1, 0);
			}
		});
		assertEquals("[IN:二]", rows(fc).toString());
		assertEquals(1, db.getMessages("10001", 1, 20).size());
	}
}
