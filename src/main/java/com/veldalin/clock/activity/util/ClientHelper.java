/*
 * Carries one row of the private-letter list or a user profile, filled field by field through
 * setters, with most values kept as strings exactly as given. The same class also serves as its
 * own Comparator, so any instance can sort a list of these rows by the time field alone, newest
 * first. Being Serializable, instances can be placed in Intent extras or Bundles.
 */
package com.veldalin.clock.activity.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 私信列表的一行（type 2 系统私信，3 叫醒统计，4 最新叫醒消息，其余为与某人的私信），也是用户主页的资料；
 * 作为比较器按时间（"yyyy-MM-dd HH:mm:ss"）从新到旧排序
 */
public class ClientHelper implements Comparator<ClientHelper>, Serializable {
	/**
	 * type is a plain int code and reads 0 until setType is called.
	 */
	private int type;
	private String letterId;
	private String readState;
	private String count;
	private String time;
	private String content;
	private String nickName;
	private String photo;
	private String place;
	/**
	 * sex is an int here, unlike the String sex of the other row classes.
	 */
	private int sex;
	private String birthday;
	private String dream;
	private String sign;
	private String wakeUpCount;
	private String followState;
	private String userName;
	private String ack;
	private String mobile;
	private String attentionCount;
	private String fansCount;

	/**
	 * Compares the two strings in reverse: with fixed-width, zero-padded fields, string order
	 * equals time order, so for two rows on the same day at 08:00:00 and 09:00:00,
	 * tb.compareTo(ta) puts the 09:00:00 row first.
	 */
	@Override
	public int compare(ClientHelper a, ClientHelper b) {
		// A null time becomes the empty string, which is smaller than any other string, so rows
		// without a time sort to the end instead of throwing.
		String ta = a.time == null ? "" : a.time;
		String tb = b.time == null ? "" : b.time;
		return tb.compareTo(ta);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLetterId() {
		return letterId;
	}

	public void setLetterId(String letterId) {
		this.letterId = letterId;
	}

	public String getReadState() {
		return readState;
	}

	public void setReadState(String readState) {
		this.readState = readState;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getDream() {
		return dream;
	}

	public void setDream(String dream) {
		this.dream = dream;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getWakeUpCount() {
		return wakeUpCount;
	}

	public void setWakeUpCount(String wakeUpCount) {
		this.wakeUpCount = wakeUpCount;
	}

	public String getFollowState() {
		return followState;
	}

	public void setFollowState(String followState) {
		this.followState = followState;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAck() {
		return ack;
	}

	public void setAck(String ack) {
		this.ack = ack;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setAttentionCount(String attentionCount) {
		this.attentionCount = attentionCount;
	}

	public void setFansCount(String fansCount) {
		this.fansCount = fansCount;
	}
}
