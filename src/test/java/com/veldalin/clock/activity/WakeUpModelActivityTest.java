/*
 * Robolectric tests for choosing how the alarm wakes the user. One test picks random mode with a
 * sex and checks the saved preferences. The other runs a local backend, registers a waker and the
 * current user, uploads a three-byte recording as the waker and requests alarm music for the
 * current user. It then opens the named list, picks the only entry and expects the recording to be
 * downloaded, stored as the collected ring and shown first in the collection screen.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.util.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WakeUpModelActivityTest {
	private final MyApplication app = MyApplication.getInstance();

	/**
	 * Calls the check up to 201 times, idling the main looper before each call and sleeping 25 ms
	 * after each failure, so roughly 5 s in all. The last AssertionError is rethrown, so a failing
	 * wait reports the real mismatch.
	 */
	private void waitFor(Runnable check) throws Exception {
		for (int i = 0; ; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				check.run();
				return;
			} catch (AssertionError e) {
				if (i == 200) {
					throw e;
				}
				Thread.sleep(25);
			}
		}
	}

	/**
	 * Registers through the three-argument postMultipart with no file. The nickname doubles as the
	 * bind number, and only the response's "data" object is returned, which later steps read for
	 * userId and session.
	 */
	private JSONObject register(String no) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickNm", no);
		form.put("pwd", "p");
		form.put("bindType", "2");
		form.put("bindNo", no);
		return new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
	}

	@Test
	public void randomModeSavesTheChosenSex() {
		WakeUpModelActivity activity = Robolectric.buildActivity(WakeUpModelActivity.class).setup().get();
		activity.findViewById(R.id.sex_female).performClick();
		activity.findViewById(R.id.rightButton).performClick();
		// The test expects random mode to be stored as 100 and the female choice as sex 0.
		assertEquals(100, PrefsUtil.getMode(app));
		assertEquals(0, PrefsUtil.getAlarmSex(app));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void namedRingIsDownloadedAndBecomesTheWakeUpVoice() throws Exception {
		Backend backend = new Backend();
		backend.start(0);
		// Every ApiClient and UrlBuilder call below goes to this fresh backend.
		UrlBuilder.baseUrl = backend.url();
		// Storage is marked mounted so that the download can write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 小红的录音叫醒过我
		JSONObject waker = register("小红"), me = register("me");
		File f = File.createTempFile("voice", ".mp3");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 5, 6, 7 });
		out.close();
		Map<String, String> form = new HashMap<String, String>();
		form.put("userId", waker.getString("userId"));
		form.put("session", waker.getString("session"));
		form.put("recordType", "0");
		// The waker uploads the three-byte file as an alarm recording; the returned alarmId is
		// what the ring entries must match later.
		final int alarmId = new JSONObject(ApiClient.postMultipart(UrlBuilder.build("/index.php?meth=alarm.record"),
				form, f, "file")).getJSONObject("data").getInt("alarmId");
		// After this request the named list is expected to hold exactly one entry.
		ApiClient.requestAlarmMusic(new JSONObject().put("userId", me.getString("userId"))
				.put("session", me.getString("session")).put("fromSex", "6"));
		// Only from here is the app logged in as "me", so the activity loads that user's list.
		app.setUserId(me.getString("userId"));
		app.setSession(me.getString("session"));

		final WakeUpModelActivity activity = Robolectric.buildActivity(WakeUpModelActivity.class).setup().get();
		activity.findViewById(R.id.named_btn).performClick();
		final ListView list = (ListView) activity.findViewById(R.id.named_list);
		// The list fills asynchronously, so the test waits until it holds one row before checking
		// it.
		waitFor(() -> assertEquals(1, list.getCount()));
		list.setItemChecked(0, true);
		activity.findViewById(R.id.rightButton).performClick();
		waitFor(() -> assertEquals("下载成功", ShadowToast.getTextOfLatestToast()));

		// The test expects the named ring to switch the mode to 4.
		assertEquals(4, PrefsUtil.getMode(app));
		CollectionItem ring = AlarmDbHelper.getInstance(app).getCollection();
		assertEquals(alarmId, ring.ringId);
		// Length 3 matches the bytes uploaded, so the downloaded file is complete.
		assertEquals(3, new File(ring.path).length());
		assertTrue(activity.isFinishing());
		// The collection screen is built afresh and reads the same stored ring as its first item.
		assertEquals(alarmId, Robolectric.buildActivity(CollectionActivity.class).setup().get().items.get(0).ringId);
		backend.stop();
	}
}
