/*
 * Robolectric tests of AlarmDbHelper against the app's database. Each test writes rows through the
 * helper's save and insert methods, then reads them back through its paging, counting, picking and
 * delete methods. Messages and friend alarms are written by small private helpers that save one
 * row per call, so the call order fixes the save order the assertions rely on. The wake-record
 * checks also depend on PrefsUtil's wake-up mode and on the current time, read once per test.
 */
package com.veldalin.clock.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.activity.util.ClientHelper;
import com.veldalin.clock.activity.util.RecordBean;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmDbHelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final AlarmDbHelper db = AlarmDbHelper.getInstance(ctx);

	/**
	 * Saves one message and returns it, so a test can later pass the same object to deleteMessage.
	 */
	private StoredMessage message(String talker, String content, int category, String readState) {
		StoredMessage m = new StoredMessage();
		m.setTargetId(talker);
		m.setContent(content);
		m.setCategory(category);
		m.setReadState(readState);
		db.saveMessage(m);
		return m;
	}

	@Test
	public void lettersArePagedByTwelveAndCountedUnreadUntilRead() {
		// Thirteen talkers get one unread category-1 message each. Talker 5 then gets a second
		// unread one and a read category-4 message, and admin gets an unread category-2 one.
		for (int i = 1; i <= 13; i++) {
			message("" + i, "hi " + i, 1, "READ_NO");
		}
		message("5", "again", 1, "READ_NO");
		message("5", "{\"music\":\"m\"}", 4, "READ_YES");
		message("admin", "welcome", 2, "READ_NO");

		// The assertions require pages of twelve by offset: the 13 talkers give 12 rows at offset
		// 0 and 1 at offset 12. Talker 5 comes first, with its newest category-1 content and a
		// count of its two unread messages, while the category-2 row is read only as the system
		// letter.
		List<ClientHelper> first = db.getLetters(0);
		assertEquals(12, first.size());
		assertEquals("5", first.get(0).getLetterId());
		assertEquals("again", first.get(0).getContent());
		assertEquals("2", first.get(0).getCount());
		assertEquals(1, db.getLetters(12).size());
		assertEquals("welcome", db.getSystemLetter().getContent());
		assertEquals("{\"music\":\"m\"}", db.getLatestMessage().getContent());
		// 15 unread is the 13 first messages plus talker 5's second plus admin's. Marking talker 5
		// read removes 2, and deleting the system letter removes 1 more.
		assertEquals(15, db.getUnreadCount());

		db.setReadFlag("5");
		assertEquals(13, db.getUnreadCount());
		assertEquals("READ_YES", db.getLetters(0).get(0).getReadState());
		db.deleteSystemLetter();
		assertNull(db.getSystemLetter());
		assertEquals(12, db.getUnreadCount());
	}

	@Test
	public void chatMessagesPageBackNewestLast() {
		message("7", "a", 1, "READ_YES");
		message("7", "b", 1, "READ_YES");
		StoredMessage c = message("7", "c", 1, "READ_YES");
		message("8", "other", 1, "READ_YES");

		// Page 1 of size 2 holds talker 7's two newest rows, newest first, so reversing it gives
		// oldest-first order. Page 2 holds the oldest, and after c is deleted, b heads page 1.
		List<StoredMessage> page = db.getMessages("7", 1, 2);
		Collections.reverse(page);
		assertEquals("b", page.get(0).getContent());
		assertEquals("c", page.get(1).getContent());
		assertEquals("a", db.getMessages("7", 2, 2).get(0).getContent());
		assertTrue(db.deleteMessage(c));
		assertEquals("b", db.getMessages("7", 1, 2).get(0).getContent());
	}

	@Test
	public void collectionIsAddedListedCheckedAndCancelled() {
		CollectionItem ring = new CollectionItem();
		ring.ringId = 31;
		ring.name = "早安";
		db.addCollection(ring);
		CollectionItem rec = new CollectionItem();
		rec.type = 2;
		rec.path = "/sdcard/rec/1";
		rec.createTime = "1000";
		rec.duration = 5;
		db.insertCollection(rec);

		// The ring added with ringId 31 is found under alarm id -1, and queryItems lists it second
		// with type 1, after the type-2 recording.
		assertTrue(db.containsRing(-1, 31));
		assertEquals("早安", db.getCollection().name);
		List<CollectionItem> items = db.queryItems(1, null, 12);
		assertEquals(2, items.size());
		assertEquals(1, items.get(1).type);
		// The local recording comes back as a RecordBean with alarm id "-1", its path as the URL
		// and its duration as the string "5".
		RecordBean local = db.queryRecords(2, 1, 12).get(0);
		assertEquals("-1", local.getAlarmId());
		assertEquals("/sdcard/rec/1", local.getAlarmUrl());
		assertEquals("5", local.getDuration());

		// Checking the recording and setting wake-up mode 4 makes pickWakeRecord return it, with
		// its path as the AAC path.
		db.checkCollection(local.getId());
		PrefsUtil.setWakeUpMode(ctx, 4);
		assertEquals("/sdcard/rec/1", db.pickWakeRecord(ctx, false, false).getAacPath());
		// Deleting the ring's row by its id also clears containsRing.
		db.deleteRecord(items.get(1).id);
		assertFalse(db.containsRing(-1, 31));
		assertEquals(1, db.queryItems(1, null, 12).size());
	}

	/**
	 * Saves a friend alarm whose URL embeds its id and whose save time is the given epoch
	 * milliseconds as a string.
	 */
	private void alarm(int id, int userType, long saveTime) {
		AlarmInfo a = new AlarmInfo();
		a.setAlarmId(id);
		a.setUserType(userType);
		a.setAlarmUrl("http://h/" + id + ".mp3");
		a.setSaveTime(saveTime + "");
		db.saveFriendAlarm(a);
	}

	@Test
	public void usedWakeAlarmsExpireAndAreDeleted() {
		// Alarm 1 was saved 1 s ago with user type 0, alarm 2 half a second ago with user type
		// 100, alarm 3 lies 12 h (43200000 ms) ahead, and alarm 4 is three days old with user type
		// 2.
		long now = System.currentTimeMillis();
		alarm(1, 0, now - 1000);
		alarm(2, 100, now - 500);
		alarm(3, 0, now + 43200000L);
		alarm(4, 2, now - 3 * 86400000L);

		// The assertions fix the pick order: 1, then 1 again from the pick with true (which leaves
		// no id expired), then 2, then 4, then null. Alarm 3 is never picked, and afterwards only
		// 1 and 2 count as expired.
		assertEquals(1, db.pickWakeRecord(ctx, false, false).getAlarmId());
		assertEquals(1, db.pickWakeRecord(ctx, true, false).getAlarmId());
		assertTrue(db.getExpiredIds().isEmpty());
		assertEquals(2, db.pickWakeRecord(ctx, false, false).getAlarmId());
		assertEquals(4, db.pickWakeRecord(ctx, false, false).getAlarmId());
		assertNull(db.pickWakeRecord(ctx, false, false));
		assertEquals(Arrays.asList(1, 2), db.getExpiredIds());
		db.deleteAlarms(db.getExpiredIds());
		assertFalse(db.containsAlarm(1));
		assertTrue(db.containsAlarm(3));

		// With a cutoff one day back, only alarm 4 (three days old) is older, so its URL is the
		// only one returned and its row the only one the matching delete removes.
		assertEquals(Arrays.asList("http://h/4.mp3"), db.getFriendMusicUrlsBefore(now - 86400000L + ""));
		db.deleteFriendMusicBefore(now - 86400000L + "");
		assertFalse(db.containsAlarm(4));
	}
}
