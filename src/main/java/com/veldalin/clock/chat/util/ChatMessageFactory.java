/*
 * Builds an outgoing text message for the chat layer by passing the content and the other party's
 * account, photo and nickname straight to the ChatMessage constructor.
 */
package com.veldalin.clock.chat.util;

import com.veldalin.clock.chat.model.ChatMessage;

/**
 * 新建一条文字私信
 */
public class ChatMessageFactory {

	/** to 为对方的 XMPP 帐号，photo 和 nickName 是对方的 */
	public static ChatMessage create(String content, String to, String photo, String nickName) {
		return new ChatMessage(content, to, photo, nickName);
	}
}
