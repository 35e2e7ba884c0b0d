/*
 * Holds one found-friend row in mutable fields that FriendListAdapter reads to choose the shown
 * name and the follow label. It is Serializable, so rows can be put into Intent extras or Bundles.
 */
package com.veldalin.clock.activity.util;

import java.io.Serializable;

/**
 * 找好友列表的一行：本应用用户、第三方平台好友或通讯录联系人
 */
public class ContactEntry implements Serializable {
	/**
	 * An int, so it reads 0 until setUserId is called.
	 */
	private int userId;
	private String nickname;
	private String photo;
	private String sex;
	private String location;
	/**
	 * FriendListAdapter treats 1 as already followed and any other value, including the default 0,
	 * as not followed.
	 */
	private int isAtten;
	private String ack;
	private String id;
	private String bindNo;
	private String name;
	/**
	 * When true, FriendListAdapter shows name instead of nickname; it stays false unless
	 * setFromContacts is called.
	 */
	private boolean fromContacts;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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

	public void setLocation(String location) {
		this.location = location;
	}

	public int getIsAtten() {
		return isAtten;
	}

	public void setIsAtten(int isAtten) {
		this.isAtten = isAtten;
	}

	public void setAck(String ack) {
		this.ack = ack;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBindNo() {
		return bindNo;
	}

	public void setBindNo(String bindNo) {
		this.bindNo = bindNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFromContacts() {
		return fromContacts;
	}

	public void setFromContacts(boolean fromContacts) {
		this.fromContacts = fromContacts;
	}
}
