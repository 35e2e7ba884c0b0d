/*
 * Plain data holder for one blessing, filled through setters. openId and sex have setters only, so
 * this class stores them but offers no way to read them back.
 */
package com.veldalin.clock.bean;

/**
 * 圣诞祝福墙的一条祝福
 */
public class BlessingInfo {
	private String openId;
	private String name;
	private String photo;
	private String sex;
	private String wish;
	private String time;

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getWish() {
		return wish;
	}

	public void setWish(String wish) {
		this.wish = wish;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
