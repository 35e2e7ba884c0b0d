/*
 * Mutable, Serializable record filled through setters; ids, flags and modes are ints, while
 * counts, times and text are strings kept as received.
 */
package com.veldalin.clock.activity.util;

import java.io.Serializable;

/**
 * 叫醒我的记录（一条叫醒声音），也是最新一条叫醒消息的摘要
 */
public class MessageSummary implements Serializable {
	/**
	 * taId is an int, so an unset row reads 0 rather than null.
	 */
	private int taId;
	private String nickName;
	private String photo;
	private String sex;
	private String time;
	private String wakeUpCount;
	/**
	 * alarmId is an int here, unlike the String alarmId of RecordBean.
	 */
	private int alarmId;
	private String alarmUrl;
	private String place;
	private String sign;
	/**
	 * isPraise and wakeUpMode are ints with no range check, 0 until set.
	 */
	private int isPraise;
	private int wakeUpMode;
	/**
	 * content is a plain string with no format check.
	 */
	private String content;

	public int getTaId() {
		return taId;
	}

	public void setTaId(int taId) {
		this.taId = taId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getWakeUpCount() {
		return wakeUpCount;
	}

	public void setWakeUpCount(String wakeUpCount) {
		this.wakeUpCount = wakeUpCount;
	}

	public int getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	public void setAlarmUrl(String alarmUrl) {
		this.alarmUrl = alarmUrl;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setIsPraise(int isPraise) {
		this.isPraise = isPraise;
	}

	public void setWakeUpMode(int wakeUpMode) {
		this.wakeUpMode = wakeUpMode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
