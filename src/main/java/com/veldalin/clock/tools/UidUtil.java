package com.veldalin.clock.tools;

import com.veldalin.clock.application.MyApplication;

public class UidUtil {

	/** 用户 id 对应的 XMPP 帐号（jid） */
	public static String toXmppUser(String userId) {
		return userId + "@" + MyApplication.getInstance().getDomain();
	}
}
