/*
 * Keeps the app's local SQLite data in five tables created at version 1: chat messages, a per-user
 * API cache, collected rings and own recordings, downloaded wake-up sounds, and wake-up records.
 * All access goes through one instance per application context. Each method opens the readable or
 * writable database on demand and closes its own cursors. Message rows come from XmppManager and
 * are read back as pages per talker or as one summary row per talker. Alarm rows form a queue that
 * pickWakeRecord walks in _id order, stamping a rising used counter so that played sounds can be
 * found and removed.
 */
package com.veldalin.clock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.activity.util.ClientHelper;
import com.veldalin.clock.activity.util.MessageSummary;
import com.veldalin.clock.activity.util.RecordBean;
import com.veldalin.clock.cache.WakeupCache;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.util.PrefsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 本地数据库：私信（messages，category 2 为系统私信、4 为"谁叫醒了我"，其余为与 targetId 的私信），
 * 接口缓存（cache），收藏与本地录音（collection），下载的叫醒声音（alarms），叫醒记录（wake_records）
 */
public class AlarmDbHelper extends SQLiteOpenHelper {
	/**
	 * Unread marker shared by the unread queries and toLetter; read rows hold READ_YES.
	 */
	private static final String READ_NO = "READ_NO";
	private static AlarmDbHelper instance;

	private final Context appContext;

	// 每个应用上下文一个实例（测试里每次都是新的应用）
	public static synchronized AlarmDbHelper getInstance(Context context) {
		// Compared by identity, so a new Application object gets a new helper.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new AlarmDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	private AlarmDbHelper(Context context) {
		// Database file clock.db at schema version 1; onCreate runs only when the file does not
		// exist yet.
		super(context, "clock.db", null, 1);
		appContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// time holds the milliseconds at which saveMessage stored the row and is what toLetter
		// formats; _id order is the message order that paging uses.
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, targetId TEXT, sender TEXT,"
				+ " content TEXT, type INTEGER, nickName TEXT, headUrl TEXT, extra TEXT, readState TEXT,"
				+ " sendStatus TEXT, category INTEGER, direction TEXT, time INTEGER)");
		// The composite key lets saveCache replace the entry for the same path and user.
		db.execSQL("CREATE TABLE cache (path TEXT, userId INTEGER, json TEXT, PRIMARY KEY (path, userId))");
		// checked marks the collected item used as the wake-up sound in collection mode;
		// checkCollection sets it to 1 on one row and to 0 on every other row.
		db.execSQL("CREATE TABLE collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
				+ " checked INTEGER DEFAULT 0, ringId INTEGER, ringUrl TEXT, downloaded INTEGER, name TEXT,"
				+ " taid INTEGER, content TEXT, ringType INTEGER, photo TEXT, nickName TEXT, duration INTEGER,"
				+ " createTime TEXT, path TEXT, place TEXT, gender INTEGER)");
		// used is 0 for a sound never played; pickWakeRecord gives each played row the next higher
		// number, so the maximum marks the latest sound used.
		db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, alarmId INTEGER, userId INTEGER,"
				+ " alarmUrl TEXT, musicPath TEXT, sourceType INTEGER, userType INTEGER, sex INTEGER,"
				+ " duration INTEGER, praiseCount INTEGER, nickName TEXT, photo TEXT, smallPhoto TEXT, place TEXT,"
				+ " distance TEXT, follow INTEGER, sign TEXT, grade INTEGER, noSex INTEGER, saveTime INTEGER,"
				+ " birthday TEXT, used INTEGER DEFAULT 0)");
		// targetId is INTEGER here, unlike the TEXT targetId of messages.
		db.execSQL("CREATE TABLE wake_records (_id INTEGER PRIMARY KEY AUTOINCREMENT, targetId INTEGER,"
				+ " musicPath TEXT, sex INTEGER, state INTEGER, nickName TEXT, headUrl TEXT, time INTEGER, musicUrl TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Turns every bind value into text, because rawQuery and delete take String arguments;
	 * comparisons against INTEGER columns still work numerically through SQLite column affinity.
	 */
	private static String[] args(Object... values) {
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			a[i] = String.valueOf(values[i]);
		}
		return a;
	}

	/**
	 * True when the query returns at least one row; the cursor is closed even if moveToFirst
	 * throws.
	 */
	private boolean exists(String sql, Object... values) {
		Cursor c = getReadableDatabase().rawQuery(sql, args(values));
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	// ---- 私信 ----

	public void saveMessage(StoredMessage m) {
		ContentValues v = new ContentValues();
		v.put("targetId", m.getTargetId());
		v.put("sender", m.getSender());
		v.put("content", m.getContent());
		v.put("type", m.getType());
		v.put("nickName", m.getNickName());
		v.put("headUrl", m.getHeadUrl());
		v.put("extra", m.getExtra());
		v.put("readState", m.getReadState());
		v.put("sendStatus", m.getSendStatus());
		v.put("category", m.getCategory());
		v.put("direction", m.getDirection());
		// Stores the moment of saving, not the time the message was sent.
		v.put("time", System.currentTimeMillis());
		// The new row id, or -1 if the insert failed, is written back so that deleteMessage can
		// find the row later.
		m.setId(getWritableDatabase().insert("messages", null, v));
	}

	// 与 talker 的消息，每页 size 条，新的在前
	public List<StoredMessage> getMessages(String talker, int page, int size) {
		List<StoredMessage> list = new ArrayList<StoredMessage>();
		// Pages start at 1: page 2 with size 20 gives OFFSET 20, that is rows 21 to 40 counted
		// from the newest.
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT * FROM messages WHERE targetId=? ORDER BY _id DESC LIMIT ? OFFSET ?",
				args(talker, size, (page - 1) * size));
		while (c.moveToNext()) {
			StoredMessage m = new StoredMessage();
			m.setId(c.getLong(c.getColumnIndex("_id")));
			m.setTargetId(c.getString(c.getColumnIndex("targetId")));
			m.setSender(c.getString(c.getColumnIndex("sender")));
			m.setContent(c.getString(c.getColumnIndex("content")));
			m.setType(c.getInt(c.getColumnIndex("type")));
			m.setNickName(c.getString(c.getColumnIndex("nickName")));
			m.setHeadUrl(c.getString(c.getColumnIndex("headUrl")));
			m.setExtra(c.getString(c.getColumnIndex("extra")));
			m.setReadState(c.getString(c.getColumnIndex("readState")));
			m.setSendStatus(c.getString(c.getColumnIndex("sendStatus")));
			m.setCategory(c.getInt(c.getColumnIndex("category")));
			m.setDirection(c.getString(c.getColumnIndex("direction")));
			list.add(m);
		}
		c.close();
		return list;
	}

	/**
	 * Needs the id set by saveMessage or getMessages; returns true when a row was removed.
	 */
	public boolean deleteMessage(StoredMessage m) {
		return getWritableDatabase().delete("messages", "_id=?", args(m.getId())) > 0;
	}

	public boolean containsPeople(String me, String other) {
		// True when any message row in any category has other as its targetId.
		return exists("SELECT 1 FROM messages WHERE targetId=?", other);
	}

	/**
	 * Expects a row from the LETTER query, which adds the unread column; for example, unread 3
	 * gives count "3" and READ_NO, while 0 gives READ_YES. The time uses the device's default
	 * zone.
	 */
	private ClientHelper toLetter(Cursor c) {
		ClientHelper l = new ClientHelper();
		l.setLetterId(c.getString(c.getColumnIndex("targetId")));
		l.setContent(c.getString(c.getColumnIndex("content")));
		l.setNickName(c.getString(c.getColumnIndex("nickName")));
		l.setPhoto(c.getString(c.getColumnIndex("headUrl")));
		l.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(c.getLong(c.getColumnIndex("time")))));
		int unread = c.getInt(c.getColumnIndex("unread"));
		l.setCount(unread + "");
		l.setReadState(unread > 0 ? READ_NO : "READ_YES");
		return l;
	}

	/**
	 * Picks the newest row per talker through MAX(_id) and counts that talker's unread rows across
	 * every category. Callers must finish the inner WHERE and close its parenthesis, and must bind
	 * READ_NO as the first argument.
	 */
	private static final String LETTER = "SELECT m.*, (SELECT COUNT(*) FROM messages u WHERE u.targetId=m.targetId"
			+ " AND u.readState=?) AS unread FROM messages m WHERE m._id IN"
			+ " (SELECT MAX(_id) FROM messages WHERE ";

	// 每人一行（最新一条消息），新的在前，从 offset 起 12 行
	public List<ClientHelper> getLetters(int offset) {
		List<ClientHelper> list = new ArrayList<ClientHelper>();
		// 12 rows per call; offset counts rows, so the next page passes offset plus 12.
		Cursor c = getReadableDatabase().rawQuery(LETTER + "category NOT IN (2, 4) GROUP BY targetId)"
				+ " ORDER BY m._id DESC LIMIT 12 OFFSET ?", args(READ_NO, offset));
		while (c.moveToNext()) {
			list.add(toLetter(c));
		}
		c.close();
		return list;
	}

	public ClientHelper getSystemLetter() {
		// With no GROUP BY, MAX(_id) is the single newest system message; if there are none, the
		// id is NULL, no row matches, and null is returned.
		Cursor c = getReadableDatabase().rawQuery(LETTER + "category=2)", args(READ_NO));
		ClientHelper l = c.moveToFirst() ? toLetter(c) : null;
		c.close();
		return l;
	}

	public void deleteSystemLetter() {
		// Removes the system messages of every talker.
		getWritableDatabase().delete("messages", "category=2", null);
	}

	public void deleteLetter(String letterId) {
		// System and wake-up rows with the same targetId are kept.
		getWritableDatabase().delete("messages", "targetId=? AND category NOT IN (2, 4)", args(letterId));
	}

	// 与 talker 的消息都标为已读
	public void setReadFlag(String talker) {
		ContentValues v = new ContentValues();
		v.put("readState", "READ_YES");
		// Marks rows of every category with this targetId.
		getWritableDatabase().update("messages", v, "targetId=?", args(talker));
	}

	public int getUnreadCount() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE readState=?", args(READ_NO));
		// COUNT(*) always yields one row, so the moveToFirst result needs no check.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	// 最新一条"谁叫醒了我"
	public MessageSummary getLatestMessage() {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT content, time FROM messages WHERE category=4 ORDER BY _id DESC LIMIT 1", null);
		MessageSummary ms = null;
		if (c.moveToFirst()) {
			ms = new MessageSummary();
			ms.setContent(c.getString(0));
			// The time is returned as raw milliseconds in text, unformatted.
			ms.setTime(c.getLong(1) + "");
		}
		c.close();
		return ms;
	}

	public void updateAvatar(String photo, String userId) {
		ContentValues v = new ContentValues();
		v.put("headUrl", photo);
		// Both the message rows and the downloaded-alarm rows of this user are updated, so older
		// entries show the new photo.
		getWritableDatabase().update("messages", v, "targetId=?", args(userId));
		v = new ContentValues();
		v.put("photo", photo);
		getWritableDatabase().update("alarms", v, "userId=?", args(userId));
	}

	public void clearMessages() {
		getWritableDatabase().delete("messages", null, null);
	}

	// 接口缓存和下载的叫醒声音（退出登录时文件也被删掉）
	public void clearCache() {
		getWritableDatabase().delete("cache", null, null);
		getWritableDatabase().delete("alarms", null, null);
	}

	public void saveCache(WakeupCache cache) {
		ContentValues v = new ContentValues();
		v.put("path", cache.path);
		v.put("userId", cache.userId);
		v.put("json", cache.json);
		// replace deletes any row with the same (path, userId) key and then inserts the new one.
		getWritableDatabase().replace("cache", null, v);
	}

	public String getCache(String path, int userId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT json FROM cache WHERE path=? AND userId=?",
				args(path, userId));
		// null means nothing is cached for this path and user.
		String json = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return json;
	}

	// ---- 收藏与本地录音 ----

	private ContentValues values(CollectionItem item) {
		ContentValues v = new ContentValues();
		v.put("type", item.type);
		v.put("checked", item.checked);
		v.put("ringId", item.ringId);
		v.put("ringUrl", item.ringUrl);
		v.put("downloaded", item.downloaded);
		v.put("name", item.name);
		v.put("taid", item.taid);
		v.put("content", item.content);
		v.put("ringType", item.ringType);
		v.put("photo", item.photo);
		v.put("nickName", item.nickName);
		v.put("duration", item.duration);
		v.put("createTime", item.createTime);
		v.put("path", item.path);
		v.put("place", item.place);
		v.put("gender", item.gender);
		return v;
	}

	// 自己的录音，id 由数据库分配
	public void insertCollection(CollectionItem item) {
		// Leaves the checked flags of other rows untouched, unlike addCollection.
		getWritableDatabase().insert("collection", null, values(item));
	}

	// 下载好的铃声收藏为 type 1，并成为收藏模式下的叫醒声音
	public void addCollection(CollectionItem item) {
		// Sets type 1 on the caller's object and then removes any earlier type-1 row with the same
		// ringId, so each ring is collected only once.
		item.type = 1;
		SQLiteDatabase db = getWritableDatabase();
		db.delete("collection", "type=1 AND ringId=?", args(item.ringId));
		// The new row id is written back to item and checked at once, which makes this ring the
		// selected one.
		item.id = (int) db.insert("collection", null, values(item));
		checkCollection(item.id);
	}

	public boolean containsRing(int type, int ringId) {
		// A negative type matches any type: type -1 makes the CAST test true, while type 1
		// requires type=1. The cast is needed because the bound text has no column affinity and
		// would not compare as a number.
		return exists("SELECT 1 FROM collection WHERE ringId=? AND (CAST(? AS INTEGER) < 0 OR type=?)",
				ringId, type, type);
	}

	// 选中一条作为收藏模式的叫醒声音
	public void checkCollection(int id) {
		// (_id=?) evaluates to 1 on the matching row and 0 elsewhere, so one statement selects and
		// clears; an id with no row leaves every item unchecked.
		getWritableDatabase().execSQL("UPDATE collection SET checked = (_id=?)", args(id));
	}

	/**
	 * Deletes by _id whatever the type, so collected rings are removed too.
	 */
	public void deleteRecord(int id) {
		getWritableDatabase().delete("collection", "_id=?", args(id));
	}

	private static CollectionItem toItem(Cursor c) {
		CollectionItem item = new CollectionItem();
		item.id = c.getInt(c.getColumnIndex("_id"));
		item.type = c.getInt(c.getColumnIndex("type"));
		item.checked = c.getInt(c.getColumnIndex("checked"));
		item.ringId = c.getInt(c.getColumnIndex("ringId"));
		item.ringUrl = c.getString(c.getColumnIndex("ringUrl"));
		item.downloaded = c.getInt(c.getColumnIndex("downloaded"));
		item.name = c.getString(c.getColumnIndex("name"));
		item.taid = c.getInt(c.getColumnIndex("taid"));
		item.content = c.getString(c.getColumnIndex("content"));
		item.ringType = c.getInt(c.getColumnIndex("ringType"));
		item.photo = c.getString(c.getColumnIndex("photo"));
		item.nickName = c.getString(c.getColumnIndex("nickName"));
		item.duration = c.getInt(c.getColumnIndex("duration"));
		item.createTime = c.getString(c.getColumnIndex("createTime"));
		item.path = c.getString(c.getColumnIndex("path"));
		item.place = c.getString(c.getColumnIndex("place"));
		item.gender = c.getInt(c.getColumnIndex("gender"));
		return item;
	}

	/**
	 * Both branches share ORDER BY _id DESC and the same 1-based paging as getMessages.
	 */
	private Cursor queryCollection(Integer type, int page, int size) {
		String limit = " ORDER BY _id DESC LIMIT ? OFFSET ?";
		return type == null ? getReadableDatabase().rawQuery("SELECT * FROM collection" + limit,
				args(size, (page - 1) * size)) : getReadableDatabase().rawQuery(
				"SELECT * FROM collection WHERE type=?" + limit, args(type, size, (page - 1) * size));
	}

	// 第 page 页（从 1 起），type 为 null 时不分类型
	public List<CollectionItem> queryItems(int page, Integer type, int size) {
		List<CollectionItem> list = new ArrayList<CollectionItem>();
		Cursor c = queryCollection(type, page, size);
		while (c.moveToNext()) {
			list.add(toItem(c));
		}
		c.close();
		return list;
	}

	// 本地录音（alarmId "-1"）
	public List<RecordBean> queryRecords(int type, int page, int size) {
		List<RecordBean> list = new ArrayList<RecordBean>();
		Cursor c = queryCollection(type, page, size);
		while (c.moveToNext()) {
			CollectionItem item = toItem(c);
			RecordBean r = new RecordBean();
			r.setId(item.id);
			// The local file path goes into alarmUrl, and the createTime text into time.
			r.setAlarmId("-1");
			r.setAlarmUrl(item.path);
			r.setTime(item.createTime);
			r.setDuration(item.duration + "");
			list.add(r);
		}
		c.close();
		return list;
	}

	public CollectionItem getCollection() {
		// Returns null when no row is checked.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM collection WHERE checked=1", null);
		CollectionItem item = c.moveToFirst() ? toItem(c) : null;
		c.close();
		return item;
	}

	// ---- 叫醒声音 ----

	public boolean containsAlarm(int alarmId) {
		return exists("SELECT 1 FROM alarms WHERE alarmId=?", alarmId);
	}

	// 保存一条下载好的叫醒声音（好友铃声列表的 userType 为 2）
	public void saveFriendAlarm(AlarmInfo a) {
		ContentValues v = new ContentValues();
		v.put("alarmId", a.getAlarmId());
		v.put("userId", a.getUserId());
		v.put("alarmUrl", a.getAlarmUrl());
		v.put("musicPath", a.getMusicPath());
		v.put("sourceType", a.getSourceType());
		v.put("userType", a.getUserType());
		v.put("sex", a.getSex());
		v.put("duration", a.getDuration());
		v.put("praiseCount", a.getPraiseCount());
		v.put("nickName", a.getNickName());
		v.put("photo", a.getPhoto());
		v.put("smallPhoto", a.getSmallPhoto());
		v.put("place", a.getPlace());
		v.put("distance", a.getDistance());
		v.put("follow", a.getFollow());
		v.put("sign", a.getSign());
		v.put("grade", a.getGrade());
		v.put("noSex", a.getNoSex());
		// A missing saveTime becomes now, so the sound is eligible for pickWakeRecord at once; a
		// non-numeric string throws NumberFormatException.
		v.put("saveTime", a.getSaveTime() == null ? System.currentTimeMillis() : Long.parseLong(a.getSaveTime()));
		v.put("birthday", a.getBirthday());
		getWritableDatabase().insert("alarms", null, v);
	}

	// 已经叫醒过、又不是最近一次叫醒用的声音（used 是取用的先后次序）
	public List<Integer> getExpiredIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// Rows played before the latest one: with used values 0, 1, 2 and 3, the rows at 1 and 2
		// are returned, 3 stays for a snooze replay, and 0 is not played yet.
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT alarmId FROM alarms WHERE used > 0 AND used < (SELECT MAX(used) FROM alarms)", null);
		while (c.moveToNext()) {
			ids.add(c.getInt(0));
		}
		c.close();
		return ids;
	}

	public void deleteAlarms(List ids) {
		for (Object id : ids) {
			getWritableDatabase().delete("alarms", "alarmId=?", args(id));
		}
	}

	/**
	 * Uses the same condition as deleteFriendMusicBefore, so calling it first lists the URLs of
	 * the rows that call removes.
	 */
	public List<String> getFriendMusicUrlsBefore(String ms) {
		List<String> urls = new ArrayList<String>();
		Cursor c = getReadableDatabase().rawQuery("SELECT alarmUrl FROM alarms WHERE userType=2 AND saveTime<?",
				args(ms));
		while (c.moveToNext()) {
			urls.add(c.getString(0));
		}
		c.close();
		return urls;
	}

	public void deleteFriendMusicBefore(String ms) {
		getWritableDatabase().delete("alarms", "userType=2 AND saveTime<?", args(ms));
	}

	/**
	 * 这次响铃的叫醒者。收藏模式（4）用选中的收藏；否则取一条还没用过、已到保存时间的叫醒声音并记为已用，
	 * noRetry（小睡后再响）时仍用上一次的那条。没有时返回 null。
	 */
	public AlarmInfo pickWakeRecord(Context ctx, boolean noRetry, boolean specialMode) {
		// Collection mode bypasses the alarms table and the used counter entirely.
		if (PrefsUtil.getMode(ctx) == 4) {
			CollectionItem item = getCollection();
			if (item == null) {
				return null;
			}
			AlarmInfo a = new AlarmInfo();
			// ringId becomes alarmId and taid becomes userId, and the local path goes to aacPath
			// rather than musicPath.
			a.setAlarmId(item.ringId);
			a.setUserId(item.taid);
			a.setAlarmUrl(item.ringUrl);
			a.setAacPath(item.path);
			a.setNickName(item.nickName);
			a.setPhoto(item.photo);
			a.setSex(item.gender);
			a.setDuration(item.duration);
			return a;
		}
		SQLiteDatabase db = getWritableDatabase();
		// noRetry replays the most recently used row without restamping it; otherwise it takes the
		// oldest unplayed row whose saveTime has passed, in _id order.
		Cursor c = noRetry ? db.rawQuery("SELECT * FROM alarms WHERE used > 0 ORDER BY used DESC LIMIT 1", null)
				: db.rawQuery("SELECT * FROM alarms WHERE used = 0 AND saveTime <= ? ORDER BY _id LIMIT 1",
						args(System.currentTimeMillis()));
		AlarmInfo a = null;
		if (c.moveToFirst()) {
			a = new AlarmInfo();
			a.setAlarmId(c.getInt(c.getColumnIndex("alarmId")));
			a.setUserId(c.getInt(c.getColumnIndex("userId")));
			a.setAlarmUrl(c.getString(c.getColumnIndex("alarmUrl")));
			a.setMusicPath(c.getString(c.getColumnIndex("musicPath")));
			a.setSourceType(c.getInt(c.getColumnIndex("sourceType")));
			a.setUserType(c.getInt(c.getColumnIndex("userType")));
			a.setSex(c.getInt(c.getColumnIndex("sex")));
			a.setDuration(c.getInt(c.getColumnIndex("duration")));
			a.setNickName(c.getString(c.getColumnIndex("nickName")));
			a.setPhoto(c.getString(c.getColumnIndex("photo")));
			a.setSmallPhoto(c.getString(c.getColumnIndex("smallPhoto")));
			a.setDistance(c.getString(c.getColumnIndex("distance")));
			a.setFollow(c.getInt(c.getColumnIndex("follow")));
			if (!noRetry) {
				// Stamps MAX(used)+1: if the highest is 3, this row becomes 4, is the one noRetry
				// replays, and row 3 moves into getExpiredIds.
				db.execSQL("UPDATE alarms SET used=(SELECT MAX(used) FROM alarms)+1 WHERE _id=?",
						args(c.getLong(c.getColumnIndex("_id"))));
			}
		}
		c.close();
		return a;
	}

	// ---- 叫醒记录 ----

	public void addRecord(int targetId, String musicPath, int sex, int state, String nickName, String headUrl,
			long time, String musicUrl) {
		ContentValues v = new ContentValues();
		v.put("targetId", targetId);
		v.put("musicPath", musicPath);
		v.put("sex", sex);
		v.put("state", state);
		v.put("nickName", nickName);
		v.put("headUrl", headUrl);
		// A time of 0 means now.
		v.put("time", time == 0 ? System.currentTimeMillis() : time);
		v.put("musicUrl", musicUrl);
		getWritableDatabase().insert("wake_records", null, v);
	}

	public boolean hasRecord(int targetId) {
		return exists("SELECT 1 FROM wake_records WHERE targetId=?", targetId);
	}
}
