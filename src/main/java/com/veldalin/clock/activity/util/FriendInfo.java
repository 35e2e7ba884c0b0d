/*
 * Mutable row of the wake-up friend list, read by FriendsAdapter for its photo, nickname and
 * place; fields stay null or 0 until their setters run.
 */
package com.veldalin.clock.activity.util;

/**
 * 可叫醒的好友列表的一行
 */
public class FriendInfo {
	private int taId;
	private String nickName;
	private String photo;
	private String sex;
	private String time;
	private String place;
	/**
	 * mutual and disableWakeUp are stored as the strings given, with no parsing or check here.
	 */
	private String mutual;
	private String disableWakeUp;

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

	public void setTime(String time) {
		this.time = time;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public void setMutual(String mutual) {
		this.mutual = mutual;
	}

	public void setDisableWakeUp(String disableWakeUp) {
		this.disableWakeUp = disableWakeUp;
	}
}
