/*
 * Tests MusicDownloadService against the local Backend over HTTP. Voices are uploaded through
 * ApiClient, the service is started with dowhat 1, and the tests poll AlarmDbHelper and the alarm
 * music directory until the download or cleanup is done. A voice file is named after its alarmId,
 * which is how file() finds it. tearDown stops the backend that each test started.
 */
package com.android.superdeskclock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.db.AlarmInfo;
import com.veldalin.clock.record.RecordPaths;
import com.veldalin.clock.utils.SdCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicDownloadServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Backend backend = new Backend();
	/**
	 * This is the shared helper instance, so the tests read and write the same alarm rows the
	 * service uses.
	 */
	private final AlarmDbHelper db = AlarmDbHelper.getInstance(app);

	@After
	public void tearDown() {
		backend.stop();
	}

	// 陌生人上传一段叫醒录音，返回 alarmId
	private int record(JSONObject user) throws Exception {
		File f = File.createTempFile("voice", ".mp3");
		FileOutputStream out = new FileOutputStream(f);
		// Four bytes are written so a downloaded copy can be checked by its length of 4.
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		Map<String, String> form = new HashMap<String, String>();
		form.put("userId", user.getString("userId"));
		form.put("session", user.getString("session"));
		form.put("recordType", "0");
		form.put("duration", "4");
		String res = ApiClient.postMultipart(UrlBuilder.build("/index.php?meth=alarm.record"), form, f, "file");
		// The alarmId is read from the data object of the JSON reply; a reply without one throws
		// and fails the test.
		return new JSONObject(res).getJSONObject("data").getInt("alarmId");
	}

	private void download() throws Exception {
		Robolectric.buildService(MusicDownloadService.class, new Intent("download.music").putExtra("dowhat", 1))
				.create().startCommand(0, 1);
	}

	private void await(Callable<Boolean> done) throws Exception {
		// Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper each
		// round so posted results can run. The final assertTrue fails the test if done never held.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	private File file(int alarmId) {
		return new File(RecordPaths.getAlarmMusicDir(), "" + alarmId);
	}

	@Test
	public void fetchesStrangerVoicesAndCleansUsedOnes() throws Exception {
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickNm", "stranger");
		form.put("pwd", "p");
		form.put("bindType", "2");
		form.put("bindNo", "weibo-9");
		// The form has no userId or session, so it registers a new account; record() then uploads
		// with that account's userId and session.
		JSONObject stranger = new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
		final int first = record(stranger), second = record(stranger);

		download();
		await(() -> db.containsAlarm(first) && db.containsAlarm(second));
		assertTrue(file(first).length() == 4 && file(second).length() == 4);

		// 两段都叫醒过，前一段过期
		db.pickWakeRecord(app, false, false);
		db.pickWakeRecord(app, false, false);
		// Both voices have now been picked, so this run is expected to delete the first voice's
		// row and file and keep the second.
		download();
		await(() -> !db.containsAlarm(first));
		assertFalse(file(first).exists());
		assertTrue(db.containsAlarm(second) && file(second).exists());
	}

	@Test
	public void cleansAnOldFriendVoiceWhoseUrlHasNoExtension() throws Exception {
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file lives in musicDir under the SD root and is named 9 with no extension, matching
		// the last segment of the URL.
		File voice = new File(SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath() + UrlBuilder.musicDir), "9");
		voice.createNewFile();
		AlarmInfo a = new AlarmInfo();
		a.setAlarmId(9);
		a.setUserType(2);
		a.setAlarmUrl("http://127.0.0.1/files/9");
		// A small saveTime makes this voice old, and the service is expected to drop it even
		// though the URL has no extension.
		a.setSaveTime("1000");
		db.saveFriendAlarm(a);

		download();
		await(() -> !db.containsAlarm(9));
		assertFalse(voice.exists());
	}
}
