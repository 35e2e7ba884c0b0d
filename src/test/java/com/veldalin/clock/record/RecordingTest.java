/*
 * End-to-end Robolectric tests of the voice recorder (RecordMainActivity) and its history list
 * (HistoryRecordList) against a local Backend, whose URL replaces UrlBuilder.baseUrl. setUp starts
 * the server, registers a fresh user into MyApplication and feeds the shadow microphone a tone
 * paced by the paused clock; tearDown stops the server. The record helper drives one recording by
 * stepping the clock a second at a time. Tests then press the OK, save, upload or delete controls
 * and poll with await until the server, the local database or the list shows the result. The day's
 * upload count is written into the preferences before recording.
 */
package com.veldalin.clock.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.model.CollectionItem;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * A new server for each test instance, started in setUp and stopped in tearDown.
	 */
	private final Backend backend = new Backend();
	private final MyApplication app = MyApplication.getInstance();
	private String userId;

	@Before
	public void setUp() throws Exception {
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		// Each test runs as a newly registered user, whose id and session the later API calls
		// send.
		JSONObject me = register("me");
		userId = me.getString("userId");
		app.setUserId(userId);
		app.setSession(me.getString("session"));
		// the microphone: a 440 Hz tone, as many samples as the (paused) clock has run
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// start holds the uptime of the first read, and read holds the count of samples
			// already handed out.
			long start = -1, read;

			public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				long now = SystemClock.uptimeMillis();
				start = start < 0 ? now : start;
				// Samples due are the elapsed milliseconds × 8 (8000 per second) minus those
				// already handed out, clamped to 0..n. For example, 1500 ms after the first read
				// with 4000 handed out, 8000 are due, cut to n if the buffer is smaller.
				int k = (int) Math.max(0, Math.min(n, (now - start) * 8 - read));
				// Nothing is due until the clock is advanced, so the reading thread yields the
				// processor instead of spinning.
				if (k == 0) {
					Thread.yield();
				}
				for (int i = 0; i < k; i++, read++) {
					a[off + i] = tone(read);
				}
				return k;
			}
		});
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Sample i of a 440 Hz sine at 8000 samples per second with amplitude 8000; the WAV check
	 * compares the file's fourth sample with tone(3).
	 */
	static short tone(long i) {
		return (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
	}

	/**
	 * Registers through the multipart call without a file and returns the response's data object,
	 * which holds userId and session.
	 */
	private static JSONObject register(String nick) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickNm", nick);
		form.put("pwd", "p");
		form.put("bindType", "2");
		form.put("bindNo", "weibo-" + nick);
		return new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
	}

	/**
	 * Stores today's date joined to the given count by an underscore as "soundnum"; the limit
	 * checks in these tests depend on the recorder reading it as today's uploads.
	 */
	private void uploadsToday(int count) {
		app.getSharedPreferences("Preferences", 0).edit()
				.putString("soundnum", new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_" + count).commit();
	}

	/**
	 * Polls up to 300 times, running due main-looper tasks and sleeping 20 ms between checks
	 * (about 6 s), then asserts once more, so a timeout fails the test.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	/** Opens the recorder, records for the given seconds and stops (at 60 the recorder stops itself). */
	private RecordMainActivity record(Intent intent, int seconds) throws Exception {
		RecordMainActivity a = Robolectric.buildActivity(RecordMainActivity.class, intent).setup().get();
		// Robolectric leaves the window hidden, and a hidden Chronometer does not tick
		a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		a.findViewById(R.id.startRecord).performClick();
		// Lets the work queued by the start click run before the clock is stepped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Each step moves the paused clock one second and runs what became due, so the Chronometer
		// ticks and the microphone source hands out 8000 more samples.
		for (int i = 0; i < seconds; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Below 60 s the test waits until the recorder has taken the full length before pressing
		// stop; at 60 the recorder has already stopped on its own.
		if (seconds < 60) {
			await(() -> SoundRecorder.getInstance().getDuration() >= seconds * 1000L);
			a.findViewById(R.id.stopRecord).performClick();
		}
		// Joining the processing thread first means the file at recordFilePath is finished before
		// its length is registered.
		if (a.processThread != null) {
			a.processThread.join();
			// the length MediaPlayer reads from the converted file
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RecordMainActivity.recordFilePath),
					new ShadowMediaPlayer.MediaInfo((int) SoundRecorder.getInstance().getDuration(), 0));
		}
		return a;
	}

	/**
	 * The first page, twelve rows, of this user's records on the server.
	 */
	private JSONArray serverRecords() throws Exception {
		JSONObject req = new JSONObject().put("userId", userId).put("session", app.getSession()).put("no", 1).put("size", 12);
		return new JSONObject(ApiClient.getRecordList(req).getBody()).getJSONArray("list");
	}

	/**
	 * Checks that the intent targets HistoryRecordList before starting that activity from it.
	 */
	private HistoryRecordList history(Intent intent) throws Exception {
		assertEquals(HistoryRecordList.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HistoryRecordList.class, intent).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void recordingIsUploadedListedAndCountsAgainstTheDailyLimit() throws Exception {
		// Two uploads already today, so this one is the third and is accepted.
		uploadsToday(2);
		RecordMainActivity a = record(new Intent(), 5);
		assertEquals(View.VISIBLE, a.findViewById(R.id.R3).getVisibility());
		assertEquals("5s", text(a.findViewById(android.R.id.content), R.id.bofangtime));
		// stop gives back the screen and the lock screen that start took
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(a.keyguardLock)).isEnabled());
		a.findViewById(R.id.okBtn).performClick();
		await(() -> serverRecords().length() == 1);
		JSONObject row = serverRecords().getJSONObject(0);
		assertEquals("5", row.getString("duration"));
		// the server holds a WAV of the recorded tone
		byte[] wav = new URL(row.getString("alarmUrl")).openStream().readAllBytes();
		// A 44-byte header precedes the samples, and bytes 40-43 hold the data size. 16000 bytes
		// per second (8000 16-bit samples) give 80000 bytes for 5 s, and byte 44+6 starts sample
		// 3.
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals(wav.length - 44, b.getInt(40));
		assertEquals(5, (wav.length - 44) / 16000);
		assertEquals(tone(3), b.getShort(44 + 6));

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		HistoryRecordList h = history(shadowOf(a).getNextStartedActivity());
		ListView list = (ListView) h.findViewById(R.id.historyListView);
		// Waits both for the adapter to hold the row and for the list to have laid out its view.
		await(() -> list.getCount() == 1 && list.getChildCount() == 1);
		assertEquals("5''", text(list.getChildAt(0), R.id.tv_duration));
		// A row that is already uploaded shows no upload button.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.upload_record_btn).getVisibility());

		// that was the third upload today: the fourth is refused
		a.findViewById(R.id.startRecord).performClick();
		assertEquals(a.getString(R.string.record_restrict_oneday), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordingForAFriendIsStoredForTheFriend() throws Exception {
		// Three uploads today would refuse a recording of one's own, yet this one starts, so the
		// daily limit does not stop a recording for a friend.
		uploadsToday(3);
		JSONObject friend = register("friend");
		Intent intent = new Intent().putExtra("friendID", friend.getString("userId")).putExtra("nickname", "friend")
				.putExtra("wakeMode", "friends");
		RecordMainActivity a = record(intent, 4);
		assertTrue(text(a.findViewById(android.R.id.content), R.id.bofangtishi).contains("friend"));
		a.findViewById(R.id.okBtn).performClick();
		// OK sends the recording and then finishes the activity.
		await(() -> a.isFinishing());
		// The friend's own session fetches the alarm sent to them, and its fromId must be this
		// user.
		JSONObject got = new JSONObject(ApiClient.post(new JSONObject().put("userId", friend.getString("userId"))
				.put("session", friend.getString("session")), UrlBuilder.build("/rest.do?meth=alarm.getFriendAlarm2")).getBody());
		assertEquals(userId, got.getJSONObject("data").getString("fromId"));
	}

	@Test
	public void recordingOfThreeSecondsOrLessIsRefused() throws Exception {
		// Two seconds is refused: a toast says so, and the screen goes back to the R1 panel with
		// R3 hidden.
		RecordMainActivity a = record(new Intent(), 2);
		assertEquals(a.getString(R.string.record_restrict_time), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.R1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.R3).getVisibility());
	}

	/**
	 * The fixed screen size from the qualifiers gives the hidden stop button a definite place in
	 * the window to aim at.
	 */
	@Test
	@Config(qualifiers = "w360dp-h740dp")
	public void aTapOnTheIdleRecorderOverTheHiddenStopButtonDoesNothing() throws Exception {
		RecordMainActivity a = Robolectric.buildActivity(RecordMainActivity.class).setup().get();
		View stop = a.findViewById(R.id.stopRecord);
		int[] at = new int[2];
		stop.getLocationInWindow(at);
		// The tap goes through the decor view, so hit testing decides which view receives it, at
		// the centre of where the stop button lies.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
					at[0] + stop.getWidth() / 2f, at[1] + stop.getHeight() / 2f, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The tap must show no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void recordingStopsItselfAtSixtySeconds() throws Exception {
		// record skips the stop click at 60, so this checks that the recorder stopped itself,
		// showed 60s and left a WAV file behind.
		RecordMainActivity a = record(new Intent(), 60);
		assertEquals(View.VISIBLE, a.findViewById(R.id.R3).getVisibility());
		assertEquals("60s", text(a.findViewById(android.R.id.content), R.id.bofangtime));
		assertTrue(RecordMainActivity.recordFilePath.endsWith(".wav") && new File(RecordMainActivity.recordFilePath).isFile());
	}

	@Test
	public void savedRecordingIsUploadedLaterFromTheHistory() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RecordMainActivity a = record(new Intent(), 4);
		a.findViewById(R.id.saveBtn).performClick();
		AlarmDbHelper db = AlarmDbHelper.getInstance(app);
		// A saved recording becomes a local type-2 record whose alarm URL is a file path.
		await(() -> db.queryRecords(2, 1, 12).size() == 1);
		assertTrue(new File(db.queryRecords(2, 1, 12).get(0).getAlarmUrl()).isFile());

		shadowOf(Looper.getMainLooper()).idle();
		HistoryRecordList h = history(shadowOf(a).getNextStartedActivity());
		ListView list = (ListView) h.findViewById(R.id.historyListView);
		await(() -> list.getChildCount() == 1);
		View upload = list.getChildAt(0).findViewById(R.id.upload_record_btn);
		// A row saved only locally shows the upload button, and pressing it must upload the
		// recording and remove the local record.
		assertEquals(View.VISIBLE, upload.getVisibility());
		upload.performClick();
		await(() -> serverRecords().length() == 1 && db.queryRecords(2, 1, 12).isEmpty());
		assertEquals("4", serverRecords().getJSONObject(0).getString("duration"));
		await(() -> list.getCount() == 1 && "上传成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void offlineDeleteOfASavedRecordingLeavesTheOthersOnce() throws Exception {
		// Two local type-2 records, stamped one and two minutes in the future with empty paths, so
		// they are the newest rows.
		AlarmDbHelper db = AlarmDbHelper.getInstance(app);
		for (int i = 1; i <= 2; i++) {
			CollectionItem item = new CollectionItem();
			item.type = 2;
			item.createTime = String.valueOf(System.currentTimeMillis() + i * 60000);
			item.path = "";
			db.insertCollection(item);
		}
		// No active network, so the delete runs offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HistoryRecordList h = history(new Intent(app, HistoryRecordList.class));
		ListView list = (ListView) h.findViewById(R.id.historyListView);
		// the newest rows first: the two saved ones (the cache may add older uploaded ones)
		int rows = list.getCount();
		// Menu item 2 at position 0 with no row view: the delete applied to the first row.
		h.onContextItemSelected(new RoboMenuItem(2) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
		// Exactly one row goes, not both saved ones.
		assertEquals(rows - 1, list.getCount());
	}

	@Test
	public void deleteRemovesTheServerRecording() throws Exception {
		// An empty file with flen 0 is uploaded straight through the recorder's multipart helper,
		// which gives the server one record without any recording.
		File f = File.createTempFile("voice", ".mp3");
		Map<String, String> form = new HashMap<String, String>();
		form.put("userId", userId);
		form.put("session", app.getSession());
		form.put("flen", "0");
		RecordMainActivity.postMultipart(UrlBuilder.build("/index.php?meth=alarm.record"), form, "file", f);
		// The server's time for that record identifies the fetched row in the list.
		String time = serverRecords().getJSONObject(0).getString("time");
		HistoryRecordList h = history(new Intent(app, HistoryRecordList.class));
		ListView list = (ListView) h.findViewById(R.id.historyListView);
		// the fetched row, not a cached one that an earlier test left under the same user id
		await(() -> list.getChildCount() == 1 && time.equals(h.records.get(0).getTime()));
		final View row = list.getChildAt(0);
		// Here the menu info carries the row's view, and the delete must remove the record from
		// the server as well as from the list.
		h.onContextItemSelected(new RoboMenuItem(2) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(row, 0, 0);
			}
		});
		await(() -> list.getCount() == 0);
		assertEquals(0, serverRecords().length());
	}
}
