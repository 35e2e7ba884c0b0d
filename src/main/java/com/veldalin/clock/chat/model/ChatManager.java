/*
 * Singleton view of the current user's chat identity. Every getter reads MyApplication at call
 * time, so the values follow sign-in changes with nothing cached here. setNickname changes only
 * the in-memory profile, and reset deletes the stored chat messages through AlarmDbHelper.
 */
package com.veldalin.clock.chat.model;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;

/**
 * 聊天里自己的身份：登录名、密码、昵称和头像都取当前登录的用户（MyApplication）
 */
public class ChatManager {
	private static final ChatManager instance = new ChatManager();

	public static ChatManager getInstance() {
		return instance;
	}

	private MyApplication app() {
		return MyApplication.getInstance();
	}

	/** XMPP 登录名，即用户 id */
	public String getUserName() {
		return app().getLoginUser();
	}

	public String getPassword() {
		return app().getPassword();
	}

	public String getNickname() {
		return app().getNickname();
	}

	public void setNickname(String nickname) {
		app().setNickname(nickname);
	}

	public String getAvatar() {
		return app().getAvatarUrl();
	}

	/** 清空本机的聊天记录 */
	public void reset() {
		AlarmDbHelper.getInstance(app()).clearMessages();
	}
}
