/*
 * Tests the account screens against the local Backend: login, phone registration, password reset,
 * phone number rules, third-party login, account binding, the blacklist and signing out. Helpers
 * create phone users directly through ApiClient, read the SMS code from the Backend's private
 * authCodes map, and sign a user in by setting MyApplication's user id and session. Results arrive
 * asynchronously, so await() polls while idling the looper, and started() waits for the next
 * started activity before it is opened.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.bean.AccountItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Class name of the screen that a successful login or registration is expected to start.
	 */
	private static final String MAIN = "com.veldalin.clock.activity.MainActivity";
	private final Backend backend = new Backend();
	private MyApplication app;

	@Before
	public void setUp() throws Exception {
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		// The application singleton, whose stored user id and session the tests both read and set.
		app = MyApplication.getInstance();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void phoneLogin() throws Exception {
		String userId = phoneUser("13800000001", "secret1").getString("userId");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.phoneLogin).performClick();
		// Clicking login before anything is typed is expected to toast register_toast_name right
		// away.
		assertEquals(login.getString(R.string.register_toast_name), ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_username, "13800000001");
		type(login, R.id.login_pwd, "wrong");
		login.findViewById(R.id.phoneLogin).performClick();
		// The wrong-password toast arrives asynchronously, so it is awaited, and no session may be
		// kept.
		await(() -> login.getString(R.string.login_register_invalid).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(app.getSession());

		type(login, R.id.login_pwd, "secret1");
		login.findViewById(R.id.phoneLogin).performClick();
		assertEquals(MAIN, started(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		app.initUserData(); // what a restart reads back
		assertEquals(userId, app.getLoginUser());
		// A stat of ok from the user home call shows that the Backend accepts the saved session.
		assertEquals("ok", home(userId, app.getSession()).getString("stat"));
	}

	@Test
	public void registerByPhone() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.phonereg).performClick();
		// phonereg opens the phone number screen. codeScreen fills in the number and the code, and
		// the activity the code screen starts next is the register screen.
		Activity code = codeScreen(open(started(login)), "13900000002");
		Activity reg = open(started(code));
		assertEquals(UserRegister.class.getName(), reg.getComponentName().getClassName());

		type(reg, R.id.nickName, "小红");
		type(reg, R.id.userpwd, "pass22");
		reg.findViewById(R.id.register_sex_woman).performClick();
		// A 20 x 20 JPEG is written where the register screen keeps its temporary avatar, and
		// result 3024 is expected to make that file the uploaded photo.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(new File(PersonnelSetActivity.avatarDir, "avator_temp.jpg")));
		shadowOf(reg).callOnActivityResult(3024, Activity.RESULT_OK, null);
		reg.findViewById(R.id.rightButton).performClick();
		assertEquals(MAIN, started(reg).getComponent().getClassName());

		JSONObject me = home(app.getLoginUser(), app.getSession()).getJSONObject("data");
		assertEquals("小红", me.getString("nickNm"));
		assertEquals(0, me.getInt("sex"));
		assertEquals("13900000002", me.getString("mobile"));
		// The uploaded avatar is expected to be served from the Backend's /files/ path.
		assertTrue(me.getString("photo").contains("/files/"));
	}

	@Test
	public void resetPasswordThenLogIn() throws Exception {
		phoneUser("13700000003", "oldpass");
		// from=password puts the bind screen into the reset flow, where the code screen leads on
		// to the new-password screen.
		Intent i = new Intent(app, BindPhoneActivity.class).putExtra("from", "password");
		Activity pwd = open(started(codeScreen(Robolectric.buildActivity(BindPhoneActivity.class, i).setup().get(),
				"13700000003")));
		type(pwd, R.id.pwd, "newpass");
		pwd.findViewById(R.id.TextRight).performClick();
		// The password screen finishes once the reset request has returned.
		await(pwd::isFinishing);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, "13700000003");
		type(login, R.id.login_pwd, "newpass");
		login.findViewById(R.id.phoneLogin).performClick();
		assertEquals(MAIN, started(login).getComponent().getClassName());
	}

	@Test
	public void phoneRulesAndErrors() throws Exception {
		phoneUser("13600000004", "pass44");
		Intent i = new Intent(app, BindPhoneActivity.class).putExtra("from", "reg");
		BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, i).setup().get();
		// A seven-digit number is rejected locally with valide_phone_num_invalid, so the toast is
		// checked without waiting.
		type(bind, R.id.phonenum, "1360000");
		bind.findViewById(R.id.btn_binding).performClick();
		assertEquals(bind.getString(R.string.valide_phone_num_invalid), ShadowToast.getTextOfLatestToast());
		type(bind, R.id.phonenum, "13600000004");
		bind.findViewById(R.id.btn_binding).performClick();
		// In the reg flow, a number that already has an account toasts bind_phone_binded.
		await(() -> bind.getString(R.string.bind_phone_binded).equals(ShadowToast.getTextOfLatestToast()));

		// a number nobody registered has no password to reset
		i = new Intent(app, BindPhoneActivity.class).putExtra("from", "password");
		BindPhoneActivity reset = Robolectric.buildActivity(BindPhoneActivity.class, i).setup().get();
		type(reset, R.id.phonenum, "13600000005");
		reset.findViewById(R.id.btn_binding).performClick();
		await(() -> reset.getString(R.string.bind_phone_nobind).equals(ShadowToast.getTextOfLatestToast()));

		i = new Intent(app, ValidCodeActivity.class).putExtra("from", "reg").putExtra("phone", "13600000005");
		ValidCodeActivity code = Robolectric.buildActivity(ValidCodeActivity.class, i).setup().get();
		// A wrong code toasts valide_code_error and starts no activity.
		type(code, R.id.validcode, "000000");
		code.findViewById(R.id.btn_submit).performClick();
		await(() -> code.getString(R.string.valide_code_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(code).getNextStartedActivity());
	}

	@Test
	public void thirdPartyLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A third-party login needs no typed fields and is expected to end on the main screen.
		login.findViewById(R.id.weibo_login_btn).performClick();
		assertEquals(MAIN, started(login).getComponent().getClassName());
		String userId = app.getLoginUser();
		String pwd = app.getPassword();
		// the account was registered under the stand-in's identity, with the platform's nickname
		assertEquals(Build.MODEL, home(userId, app.getSession()).getJSONObject("data").getString("nickNm"));

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		again.findViewById(R.id.weibo_login_btn).performClick();
		started(again);
		// Logging in again with the same platform reuses the account, keeping the same user id and
		// password.
		assertEquals(userId, app.getLoginUser());
		assertEquals(pwd, app.getPassword());

		// a second account registered on the same phone gets a password of its own
		LoginActivity qq = Robolectric.buildActivity(LoginActivity.class).setup().get();
		qq.findViewById(R.id.qq_login_btn).performClick();
		started(qq);
		assertNotEquals(userId, app.getLoginUser());
		assertNotEquals(pwd, app.getPassword());
	}

	@Test
	public void bindAndUnbindAccount() throws Exception {
		signIn(phoneUser("13500000006", "pass66"));
		AccountManagerBindActivity bind = Robolectric.buildActivity(AccountManagerBindActivity.class).setup().get();
		// Rows are read by position: 0 is the first platform row and 3 is the phone row. The phone
		// row shows as bound once the list loads, because this account was registered by phone.
		AccountItem qzone = (AccountItem) bind.accounts.get(0);
		await(() -> ((AccountItem) bind.accounts.get(3)).bound); // the phone
		assertFalse(qzone.bound);

		ListView list = bind.findViewById(R.id.bindList);
		// Clicking an unbound row binds it. Clicking it again asks for confirmation, and the
		// positive button unbinds it.
		list.performItemClick(null, 0, 0);
		await(() -> qzone.bound);
		assertEquals(bind.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());

		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> bind.getString(R.string.unbind_success).equals(ShadowToast.getTextOfLatestToast()));
		await(() -> !qzone.bound);
	}

	@Test
	public void authorizeCancelAndErrorFromTheSdkThreadAreShown() throws Exception {
		AccountManagerBindActivity bind = Robolectric.buildActivity(AccountManagerBindActivity.class).setup().get();
		Platform qzone = ShareSDK.getPlatform(bind, QZone.NAME);
		// These callbacks run on a worker thread, yet their toasts are expected to show; await
		// idles the main looper until they do.
		onWorker(() -> bind.onCancel(qzone, 1)); // ShareSDK calls back on its own thread
		await(() -> bind.getString(R.string.is_unbind).equals(ShadowToast.getTextOfLatestToast()));
		onWorker(() -> bind.onError(qzone, 1, new Exception("denied")));
		await(() -> bind.getString(R.string.bind_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void blacklistListsAndRemoves() throws Exception {
		JSONObject me = phoneUser("13400000007", "pass77");
		String other = phoneUser("13400000008", "pass88").getString("userId");
		// The entry is added directly through ApiClient before the screen opens, so the first load
		// finds exactly one item.
		ApiClient.addToBlacklist(me.getString("userId"), me.getString("session"), other, "zh");
		signIn(me);
		AccountManagerBlacklist black = Robolectric.buildActivity(AccountManagerBlacklist.class).setup().get();
		await(() -> black.items.size() == 1 && black.listView.getAdapter().getCount() == 1);

		black.listView.performItemClick(null, 0, 0);
		// Robolectric's showDialog(id, args) calls onCreateDialog(id) only, so the args variant is called here
		assertEquals(1, (int) shadowOf(black).getLastShownDialogId());
		Bundle args = new Bundle();
		args.putInt("position", 0);
		// Calling onCreateDialog with position 0 builds the confirm dialog for the first item, and
		// its positive button removes that item.
		black.onCreateDialog(1, args);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> black.items.isEmpty());
		// The Backend's list is read again to confirm the removal reached the server and not only
		// the screen.
		String list = ApiClient.getBlacklist(app.getLoginUser(), app.getSession(), "", "zh", 1, 10, null).getBody();
		assertEquals(0, new JSONObject(list).getJSONArray("list").length());
	}

	@Test
	public void blacklistPullToRefreshWhileShown() throws Exception {
		JSONObject me = phoneUser("13400000010", "pass10");
		ApiClient.addToBlacklist(me.getString("userId"), me.getString("session"), phoneUser("13400000011", "p").getString("userId"), "zh");
		signIn(me);
		AccountManagerBlacklist black = Robolectric.buildActivity(AccountManagerBlacklist.class).setup().get();
		await(() -> black.listView.getCount() == 1);
		// A second entry is added without the screen knowing, so only a refresh can show it.
		ApiClient.addToBlacklist(me.getString("userId"), me.getString("session"), phoneUser("13400000012", "p").getString("userId"), "zh");

		List<Runnable> loads = new ArrayList<Runnable>();
		// Capturing the AsyncTask executor holds back the refresh load, so it can be run by hand
		// on a worker thread after the header refresh starts.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		black.onHeaderRefresh(black.refreshView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		onWorker(loads.get(0));
		black.listView.layout(0, 0, 480, 800); // a frame drawn before the task reports back
		// The count reaches 2 only if the late result is still applied after that layout pass.
		await(() -> black.listView.getCount() == 2);
	}

	@Test
	public void quitFromSettingsSignsOut() throws Exception {
		JSONObject me = phoneUser("13300000009", "pass99");
		signIn(me);
		AccountManagerActivity settings = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		// Quitting asks for confirmation. The positive button clears the session, finishes the
		// settings screen and starts two activities.
		settings.findViewById(R.id.cancelloginRelative).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(app.getSession());
		assertTrue(settings.isFinishing());
		// the newest first: the login screen on top of a fresh main screen
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MAIN, shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The Backend is expected to reject the old session soon after, which turns the home
		// call's stat to fail.
		await(() -> "fail".equals(home(me.optString("userId"), me.optString("session")).optString("stat")));
	}

	/** BindPhoneActivity (already built) → code requested → ValidCodeActivity with the right code */
	private Activity codeScreen(Activity bind, String phone) throws Exception {
		type(bind, R.id.phonenum, phone);
		bind.findViewById(R.id.btn_binding).performClick();
		// The activity that bind starts is the code screen. The right code is typed and submitted
		// there, and the caller takes whatever screen it starts next.
		Activity code = open(started(bind));
		type(code, R.id.validcode, code(phone));
		code.findViewById(R.id.btn_submit).performClick();
		return code;
	}

	private JSONObject phoneUser(String phone, String pwd) throws Exception {
		// The auth code is requested first so the Backend holds one for this number, and the
		// register form must send the same code back.
		ApiClient.post(new JSONObject().put("mobile", phone), UrlBuilder.build("/rest.do?meth=user.getAuthCode"));
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickNm", "u" + phone);
		form.put("pwd", pwd);
		form.put("bindType", "10");
		form.put("bindNo", phone);
		form.put("authCode", code(phone));
		return new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
	}

	/** the code the backend "sent by SMS" */
	@SuppressWarnings("unchecked")
	private String code(String phone) throws Exception {
		// authCodes is private in Backend, so reflection reads it; the result is null if no code
		// was requested for this phone.
		Field f = Backend.class.getDeclaredField("authCodes");
		f.setAccessible(true);
		return ((Map<String, String>) f.get(backend)).get(phone);
	}

	private void signIn(JSONObject user) throws Exception {
		app.setUserId(user.getString("userId"));
		app.setSession(user.getString("session"));
	}

	/** runs r on a worker thread and rethrows what it threw */
	private static void onWorker(Runnable r) throws Exception {
		// FutureTask.get blocks until the thread ends and wraps anything r threw in an
		// ExecutionException.
		FutureTask<Void> task = new FutureTask<Void>(r, null);
		new Thread(task).start();
		task.get();
	}

	private static JSONObject home(String userId, String session) {
		try {
			// Any failure becomes an AssertionError, so home can be used inside lambdas that
			// cannot throw checked exceptions.
			return new JSONObject(ApiClient.getUserHome(userId, session, "", "0", null).getBody());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Intent started(Activity a) throws InterruptedException {
		// Peeks first so the intent stays queued until it arrives, then takes it.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static Activity open(Intent i) throws Exception {
		// The activity class is loaded from the intent's component name and built with that
		// intent, so the screen receives its extras.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup().get();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of idling plus a 10 ms sleep, about five seconds. The final assert
		// fails the test if done never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
