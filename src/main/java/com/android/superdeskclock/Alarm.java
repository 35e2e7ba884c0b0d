/*
 * Holds one alarm's fields and moves them between three forms: a row read from the alarm provider
 * cursor, a Parcel carried in intents and broadcasts, and display text. The Cursor constructor
 * reads by column index, so it depends on the query using Columns.projection order. The Parcel
 * constructor must read in exactly the order writeToParcel writes. DaysOfWeek keeps the repeat
 * days as a seven-bit mask and derives the gap to the next repeat day and a readable summary.
 */
package com.android.superdeskclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldalin.clock.activity.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * 一个闹钟：AlarmStore 里的一行，也作为 Parcelable 随闹钟广播传递。
 */
public final class Alarm implements Parcelable {

	/** 闹钟表的列与内容地址 */
	public static class Columns {
		public static final Uri uri = Uri.parse("content://com.veldalin.superdeskclock/alarm");
		public static final Uri COLLECTION_CONTENT_URI = Uri.parse("content://com.veldalin.superdeskclock/collection");
		/**
		 * Positions here are the indices Alarm(Cursor) reads; createtime at index 12 is queried
		 * but not loaded.
		 */
		public static final String[] projection = { "_id", "enabled", "hour", "minutes", "alarmtime",
				"daysofweek", "vibrate", "message", "alert", "times", "interval", "sex", "createtime",
				"follow", "type" };
	}

	public int id = -1;
	public boolean enabled = true;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
	// 触发时间（毫秒）；重复闹钟在库里存 0，取下一次时重新计算
	public long alarmTime;
	public boolean vibrate = true;
	// 闹钟标签
	public String message;
	public Uri alert;
	public int times;
	public int interval;
	public int sex = 1;
	public int follow;
	// 1 普通重复闹钟，2 快速闹钟，3 晚安电话
	public int type = 1;

	public Alarm() {
	}

	/**
	 * Expects a cursor positioned on a row whose columns follow Columns.projection; a flag column
	 * counts as true only when it holds 1.
	 */
	public Alarm(Cursor c) {
		id = c.getInt(0);
		enabled = c.getInt(1) == 1;
		hour = c.getInt(2);
		minutes = c.getInt(3);
		alarmTime = c.getLong(4);
		daysOfWeek = new DaysOfWeek(c.getInt(5));
		vibrate = c.getInt(6) == 1;
		message = c.getString(7);
		String alertText = c.getString(8);
		// Both a null column and the text silent give a null alert.
		alert = alertText == null || "silent".equals(alertText) ? null : Uri.parse(alertText);
		times = c.getInt(9);
		interval = c.getInt(10);
		sex = c.getInt(11);
		follow = c.getInt(13);
		type = c.getInt(14);
	}

	/**
	 * Field order mirrors writeToParcel, where daysOfWeek comes before alarmTime, unlike the
	 * column order; changing one side without the other shifts every later field.
	 */
	Alarm(Parcel p) {
		id = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		alarmTime = p.readLong();
		vibrate = p.readInt() == 1;
		message = p.readString();
		alert = (Uri) p.readParcelable(null);
		times = p.readInt();
		interval = p.readInt();
		sex = p.readInt();
		follow = p.readInt();
		type = p.readInt();
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(Parcel p) {
			return new Alarm(p);
		}

		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeInt(enabled ? 1 : 0);
		p.writeInt(hour);
		p.writeInt(minutes);
		p.writeInt(daysOfWeek.toBitmask());
		p.writeLong(alarmTime);
		p.writeInt(vibrate ? 1 : 0);
		p.writeString(message);
		p.writeParcelable(alert, flags);
		p.writeInt(times);
		p.writeInt(interval);
		p.writeInt(sex);
		p.writeInt(follow);
		p.writeInt(type);
	}

	public String getDisplayName(Context context) {
		// Falls back to the default label resource when the label is null or empty.
		return message == null || message.length() == 0 ? context.getString(R.string.default_label) : message;
	}

	/**
	 * 每周重复的日子：bit0 周一 … bit6 周日。
	 */
	public static final class DaysOfWeek {
		private int days;

		public DaysOfWeek(int days) {
			this.days = days;
		}

		public boolean isRepeating() {
			return days != 0;
		}

		public int toBitmask() {
			return days;
		}

		/**
		 * day is a bit index, 0 for Monday up to 6 for Sunday; for example set(2, true) on a mask
		 * of 0 gives 4.
		 */
		public void set(int day, boolean on) {
			days = on ? days | (1 << day) : days & ~(1 << day);
		}

		public void copyFrom(DaysOfWeek other) {
			days = other.days;
		}

		public boolean[] toBits() {
			boolean[] bits = new boolean[7];
			for (int i = 0; i < 7; i++) {
				bits[i] = (days & (1 << i)) != 0;
			}
			return bits;
		}

		/** 从 c 那天起到下一个重复日的天数，不重复时为 -1 */
		public int daysUntilNext(Calendar c) {
			if (days == 0) {
				return -1;
			}
			// Calendar 的周日是 1，换成周一为 0
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			// Counts forward from today, which itself counts as 0 days. With today Wednesday
			// (index 2) and only Monday set (bit 0), n stops at 5, since (2 + 5) % 7 = 0.
			int n = 0;
			while ((days & (1 << ((today + n) % 7))) == 0) {
				n++;
			}
			return n;
		}

		public String getSummary(Context context, boolean showNever) {
			if (days == 0) {
				return showNever ? context.getString(R.string.never) : "";
			}
			// 0x7f is all seven day bits set.
			if (days == 0x7f) {
				return context.getString(R.string.every_day);
			}
			String[] names = new DateFormatSymbols().getShortWeekdays();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if ((days & (1 << i)) != 0) {
					if (sb.length() > 0) {
						sb.append(context.getString(R.string.day_concat));
					}
					// getShortWeekdays is indexed by Calendar day constants, so bit i maps to (i +
					// 1) % 7 + 1: Monday (0) maps to 2 and Sunday (6) maps to 1.
					sb.append(names[(i + 1) % 7 + 1]);
				}
			}
			return sb.toString();
		}
	}
}
