/*
 * Plain mutable holder for profile values fetched at third-party login; all fields are strings,
 * null until set.
 */
package com.veldalin.clock.activity.util;

/**
 * 第三方登录取回的用户资料
 */
public class UserProfile {
	private String nickname;
	private String email;
	/**
	 * birthday and gender are kept as text with no format check.
	 */
	private String birthday;
	private String location;
	private String gender;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
}
