/*
 * Drives the friends and discovery screens against a local Backend: user search, phone-contact
 * matching, the friend, follow and fan tabs, the good-night call screens and the rows of
 * FindsActivity. setUp registers the current user with a bound phone and stores its userId and
 * session in MyApplication, so every screen acts as that user. Other users are made with user()
 * and act through call(), which sends rest.do requests under their own credentials. Screens work
 * in the background, so tests poll with await(), which idles the main looper between checks, and
 * follow launched screens with started() and open().
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu.ContextMenuInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.superdeskclock.SetAlarm;
import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ContactEntry;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.util.PrefsUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsScreensTest {
	private final Backend backend = new Backend();
	private MyApplication app;
	private JSONObject me;

	@Before
	public void setUp() throws Exception {
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		app = MyApplication.getInstance();
		// Sex 1 and a bound phone; the settings test later waits for this exact number to come
		// back from the server.
		me = user("我", 1, "13800000000");
		app.setUserId(me.getString("userId"));
		app.setSession(me.getString("session"));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void searchFindsAUserByNickname() throws Exception {
		user("小明同学", 1, null);
		LookingFirendsActivity look = Robolectric.buildActivity(LookingFirendsActivity.class).setup().get();
		((EditText) look.findViewById(R.id.username_search_friends)).setText("小明");
		look.findViewById(R.id.imagebutton_username).performClick();
		// The result screen is reached by following the intent the search started, and its first
		// row is read.
		Activity result = open(started(look));
		assertEquals("小明同学", rowText(result, R.id.list, 0));
	}

	@Test
	public void phoneContactsThatAreUsersAreFound() throws Exception {
		user("张", 0, "13900000001");
		user("陌生人", 0, "13700000002");
		// Registers the Contacts provider below under the contacts authority, so every contacts
		// query of the activity is answered by it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		LookingFirendsActivity look = Robolectric.buildActivity(LookingFirendsActivity.class).setup().get();
		look.findViewById(R.id.contactsFriendsRelative).performClick();
		Intent i = started(look);
		assertEquals("contact", i.getStringExtra("platform"));
		// 后台查服务器和通讯录时列表不动，查完才一起通知
		List<Runnable> background = new ArrayList<Runnable>();
		// Captures each AsyncTask body instead of running it, so the test decides when each
		// background job runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Activity result = open(i);
		ListView list = (ListView) result.findViewById(R.id.list);
		// Runs the two captured jobs one at a time; right after each, before the main looper
		// delivers its result, the ListView's count must still equal the adapter's, which fails if
		// the adapter's data changed from the background thread.
		for (int task = 0; task < 2; task++) {
			background.remove(0).run();
			assertEquals(list.getCount(), list.getAdapter().getCount());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only the registered user whose phone is in the phone book is listed, under the name the
		// phone book gives; the other user's number is not in it, and PrefsUtil must now report
		// the phone as bound.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("张三", rowText(result, R.id.list, 0));
		assertTrue(PrefsUtil.isPhoneBound(app));
	}

	@Test
	public void contactsWithTheServerDownLeadToBindingThePhone() throws Exception {
		// Nothing is expected to listen on port 1 of the loopback address, so every request of
		// this test fails.
		UrlBuilder.baseUrl = "http://127.0.0.1:1";
		LookingFirendsActivity look = Robolectric.buildActivity(LookingFirendsActivity.class).setup().get();
		look.findViewById(R.id.contactsFriendsRelative).performClick();
		Activity contacts = open(started(look));
		contacts.findViewById(R.id.start_contacts).performClick();
		// With the server check failing, the start button sends the user to bind a phone.
		assertEquals(BindPhoneActivity.class.getName(), started(contacts).getComponent().getClassName());
	}

	@Test
	public void friendsTabsListFriendsFollowsAndFans() throws Exception {
		JSONObject both = user("互粉", 0, null), followed = user("我关注的", 0, null), fan = user("粉我的", 0, null);
		// Me follows both and followed, and both and fan follow me, so the friend tab holds only
		// the mutual user, the follow tab both and followed, and the fan tab both and fan.
		call("user.addFollow", me, "taId", both.getString("userId"));
		call("user.addFollow", me, "taId", followed.getString("userId"));
		call("user.addFollow", both, "taId", me.getString("userId"));
		call("user.addFollow", fan, "taId", me.getString("userId"));
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		// Opening the fan tab, the wait then needs all three fragments to have loaded.
		friends.findViewById(R.id.fans).performClick();
		await(() -> friends.fansFragment.friends.size() > 0 && friends.followFragment.friends.size() > 0
				&& friends.friendFragment.friends.size() > 0);
		assertEquals("[互粉]", names(friends.friendFragment.friends));
		assertEquals("[互粉, 我关注的]", names(friends.followFragment.friends));
		assertEquals("[互粉, 粉我的]", names(friends.fansFragment.friends));
		// 没有头像的人显示默认头像
		ImageView head = (ImageView) friends.friendFragment.adapter.getView(0, null, null).findViewById(R.id.userhead);
		assertEquals(R.drawable.avatar_default, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void goodNightCallIsPlacedCountedListedAndDeleted() throws Exception {
		GoodNightCallActivity gnc = Robolectric.buildActivity(GoodNightCallActivity.class).setup().get();
		// The screen refreshes on start, and its success toast marks the first load as done.
		await(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
		// 没人可叫时按钮是灰的，刷新后有人了就恢复
		JSONObject him = user("他", 1, "13900000011");
		// The new male user exists only after the first load, so the refresh must pick him up; one
		// second of looper time lets the refresh's posted steps run.
		gnc.findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TextView males = (TextView) gnc.findViewById(R.id.tvnan);
		await(() -> "1人".equals(males.getText().toString()));
		assertEquals(R.drawable.goodnight_call_male, shadowOf(gnc.findViewById(R.id.imageView1).getBackground()).getCreatedFromResId());
		gnc.findViewById(R.id.imageView1).performClick();
		Intent dial = started(gnc);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13900000011", dial.getDataString());
		// Placing the call bumps the local daily count and records one dial for me on the server.
		assertEquals(1, PrefsUtil.getCallCount(gnc));
		await(() -> dials(me).length() == 1);

		// 一天最多叫 10 次
		PrefsUtil.setCallCount(10, gnc);
		gnc.findViewById(R.id.imageView2).performClick();
		assertEquals("今天叫醒的够多的了，明天再来吧", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gnc).getNextStartedActivity());

		// Him dials me, so my history holds two rows: my call to him and his call to me.
		call("wup.upDial", him, "taId", me.getString("userId"));
		GoodNightCallHistoryActivity history = Robolectric.buildActivity(GoodNightCallHistoryActivity.class).setup().get();
		await(() -> history.callList.size() == 2);
		assertEquals("他", rowText(history, R.id.list_info, 0));
		// 两行接连删掉，不等第一个回复
		for (int row = 0; row < 2; row++) {
			int position = row;
			// Menu item 2 is the delete entry of the history's context menu; the handler reads the
			// row position from the menu info supplied here.
			history.onContextItemSelected(new RoboMenuItem(2) {
				@Override
				public ContextMenuInfo getMenuInfo() {
					return new AdapterContextMenuInfo(null, position, 0);
				}
			});
		}
		// Both deletions must land even though the second was issued before the first answered.
		await(() -> history.callList.isEmpty());
		assertEquals(0, dials(me).length());
		assertEquals(2, dials(him).length()); // 只从我的记录里删掉
	}

	@Test
	public void settingsFetchTheBoundPhoneAndOpenTheGoodNightAlarm() throws Exception {
		// Only create() runs first, so the bound phone fetched on creation can be waited for
		// before start and resume show the screen.
		ActivityController<GoogNightCallSettingsActivity> c = Robolectric.buildActivity(GoogNightCallSettingsActivity.class).create();
		GoogNightCallSettingsActivity settings = c.get();
		await(() -> "13800000000".equals(PrefsUtil.getBindMobile(settings)));
		c.start().resume();
		settings.findViewById(R.id.alarmll).performClick();
		Intent i = started(settings);
		assertEquals(SetAlarm.class.getName(), i.getComponent().getClassName());
		// The alarm row opens SetAlarm in night mode with alarm type 3.
		assertTrue(i.getBooleanExtra("night", false));
		assertEquals(3, i.getIntExtra("alarmtype", 0));
	}

	@Test
	public void findsEntriesOpenTheirScreensOnlyWhenLoggedIn() throws Exception {
		FindsActivity finds = Robolectric.buildActivity(FindsActivity.class).setup().get();
		finds.findViewById(R.id.good_night_call_layout).performClick();
		assertEquals(GoodNightCallActivity.class.getName(), started(finds).getComponent().getClassName());
		// No such app is installed under Robolectric, so the row shows the not-installed toast
		// instead of starting anything.
		finds.findViewById(R.id.wachat_wakeup_layout).performClick();
		assertEquals(finds.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast());
		finds.findViewById(R.id.world_cup_layout).performClick();
		Activity cup = open(started(finds));
		cup.findViewById(R.id.button2).performClick();
		Intent record = started(cup);
		assertEquals("worldcup", record.getStringExtra("wakeMode"));
		assertEquals(3, record.getIntExtra("recordType", 0));
		// Clearing the session makes the next row open the login screen instead of its own.
		app.setSession(null);
		finds.findViewById(R.id.round_layout).performClick();
		assertEquals(LoginActivity.class.getName(), started(finds).getComponent().getClassName());
	}

	@Test
	public void findsWakeMapRowOpensTheMapFromTheConfiguredServerAndSharesIt() throws Exception {
		FindsActivity finds = Robolectric.buildActivity(FindsActivity.class).setup().get();
		finds.findViewById(R.id.wake_map_layout).performClick();
		Activity map = open(started(finds));
		// The map page URL is built from the configured base URL and the current user's id.
		assertEquals(backend.url() + "/alarmmap/?userid=" + me.getString("userId"),
				shadowOf((WebView) map.findViewById(R.id.webView1)).getLastLoadedUrl());
		map.findViewById(R.id.TextRight).performClick();
		// The share button opens a list dialog with four choices.
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void findsCommunityRowHandsTheLoginToThePage() throws Exception {
		app.setToken("tok");
		app.setOpenId("oid");
		FindsActivity finds = Robolectric.buildActivity(FindsActivity.class).setup().get();
		finds.findViewById(R.id.chuangxie_shequ_layout).performClick();
		open(started(finds));
		// Opening the community page must have written the token and openId set above into the
		// cookies for its host.
		String cookies = CookieManager.getInstance().getCookie("https://m.wsq.qq.com/192198226");
		assertTrue(cookies, cookies.contains("qaccesstoken=tok") && cookies.contains("qopenid=oid"));
	}

	/** 手机通讯录：只有一个人，张三 13900000001 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers with one row for 13900000001 when the query has no selection args or its
			// first arg is that number, otherwise with an empty cursor; the number column gets the
			// number, the display-name column the name, and every other column 1. Writes change
			// nothing.
			MatrixCursor c = new MatrixCursor(projection);
			// A null args value covers listing the whole phone book; a lookup by any other number
			// finds nobody.
			if (args == null || "13900000001".equals(args[0])) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = Phone.NUMBER.equals(projection[i]) ? "13900000001" : Phone.DISPLAY_NAME.equals(projection[i]) ? "张三" : 1;
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** a user signed up through a third-party account, with a bound phone when phone is given */
	private static JSONObject user(String nick, int sex, String phone) throws Exception {
		// Registers through a multipart form with no file and returns the "data" object of the
		// reply, whose userId and session call() then uses; bindNo is built from the nickname.
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickNm", nick);
		form.put("pwd", "pwd");
		form.put("sex", String.valueOf(sex));
		form.put("bindType", "2");
		form.put("bindNo", "sina" + nick);
		JSONObject u = new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
		if (phone != null) {
			// Bind type 10 with the phone as the number, sent under this user's own session.
			call("user.bind", u, "bindType", "10", "bindNo", phone);
		}
		return u;
	}

	/**
	 * Sends meth to rest.do with u's userId and session plus the key-value pairs, which must come
	 * in pairs; any failure, including an odd count, becomes an AssertionError so lambdas and
	 * callers need no throws clause.
	 */
	private static JSONObject call(String meth, JSONObject u, String... kv) {
		try {
			JSONObject json = new JSONObject().put("userId", u.getString("userId")).put("session", u.getString("session"));
			for (int i = 0; i < kv.length; i += 2) {
				json.put(kv[i], kv[i + 1]);
			}
			return new JSONObject(ApiClient.post(json, UrlBuilder.build("/rest.do?meth=" + meth)).getBody());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static org.json.JSONArray dials(JSONObject u) {
		// The user's dial list on the server, or null when the reply has no "list" array.
		return call("wup.getDialList", u).optJSONArray("list");
	}

	private static String names(List<?> entries) {
		// Joins nicknames as "[a, b]" for one-line comparison; every entry must be a ContactEntry.
		StringBuilder b = new StringBuilder();
		for (Object e : entries) {
			b.append(b.length() == 0 ? "" : ", ").append(((ContactEntry) e).getNickname());
		}
		return "[" + b + "]";
	}

	private static String rowText(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// The user lists show a nickname view; any other list, such as the call history, shows
		// workname.
		int id = listId == R.id.list ? R.id.nickname : R.id.workname;
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static Intent started(Activity a) throws InterruptedException {
		// Waits for the activity to start another screen, then removes that intent from the record
		// so the next call sees the one after it.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static Activity open(Intent i) throws Exception {
		// Builds the activity class named by the intent's component, with that intent, and runs it
		// through setup.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup().get();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Tries up to 500 times, idling the main looper and sleeping 10 ms each round, about 5 s
		// in all; the final check fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
