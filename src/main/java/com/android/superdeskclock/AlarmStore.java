/*
 * Serves two SQLite tables, alarms and collection, through a content provider. Each content URI is
 * mapped to a table, and URIs ending in a row id have their selection narrowed to that row. Every
 * query, insert, update and delete goes through table() first, then where() and args(). Writes
 * notify observers of the URI, so cursors registered in query reload.
 */
package com.android.superdeskclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 闹钟数据：Alarm.Columns.uri（alarms 表）和 COLLECTION_CONTENT_URI（collection 表）背后的 ContentProvider。
 */
public class AlarmStore extends ContentProvider {
	/**
	 * Odd codes name a whole table and even codes a single row; codes 1 and 2 belong to alarms,
	 * and 3 and 4 to collection.
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI("com.veldalin.superdeskclock", "alarm", 1);
		matcher.addURI("com.veldalin.superdeskclock", "alarm/#", 2);
		matcher.addURI("com.veldalin.superdeskclock", "collection", 3);
		matcher.addURI("com.veldalin.superdeskclock", "collection/#", 4);
	}

	/**
	 * Static, so release() can close the database shared by every provider call.
	 */
	private static DbHelper helper;

	static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			// Database version 1 with no upgrade steps.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, enabled INTEGER, hour INTEGER,"
					+ " minutes INTEGER, alarmtime INTEGER, daysofweek INTEGER, vibrate INTEGER, message TEXT,"
					+ " alert TEXT, times INTEGER, interval INTEGER, sex INTEGER, createtime INTEGER,"
					+ " follow INTEGER, type INTEGER)");
			db.execSQL("CREATE TABLE collection (_id INTEGER PRIMARY KEY, ringid INTEGER, ringname TEXT, ringurl TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** 关闭数据库，下次访问时重新打开 */
	public static void release() {
		if (helper != null) {
			helper.close();
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DbHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		int code = matcher.match(uri);
		// UriMatcher returns NO_MATCH, which is -1, for unknown URIs, so they throw here.
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return code <= 2 ? "alarms" : "collection";
	}

	// 带 id 的地址只作用于那一行
	private static String where(Uri uri, String where) {
		// Example: alarm/5 with selection enabled=1 becomes (enabled=1) and _id=?, and args()
		// appends 5 as the last argument so the placeholder binds to it.
		if (matcher.match(uri) % 2 == 1) {
			return where;
		}
		return TextUtils.isEmpty(where) ? "_id=?" : "(" + where + ") and _id=?";
	}

	private static String[] args(Uri uri, String[] args) {
		// The row id is always the last bound argument, matching the _id=? that where() puts last.
		if (matcher.match(uri) % 2 == 1) {
			return args;
		}
		int n = args == null ? 0 : args.length;
		String[] all = new String[n + 1];
		for (int i = 0; i < n; i++) {
			all[i] = args[i];
		}
		all[n] = uri.getLastPathSegment();
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// table(uri) is evaluated before where() and args(), so an unknown URI throws before those
		// helpers see its negative match code.
		Cursor c = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		// Registering the URI lets the notifyChange calls in the write methods refresh this
		// cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
				args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
