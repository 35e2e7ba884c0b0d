/*
 * Describes one outgoing private message and builds its Smack chat packet. type defaults to 1. The
 * packet's sender nickname, photo and attribute properties are added only when they are non-null,
 * so they may be missing on the receiving side.
 */
package com.veldalin.clock.chat.model;

import org.jivesoftware.smack.packet.Message;

/**
 * 一条要发出的私信。photo 和 nickName 是对方的（存在本机的聊天记录里），
 * 包里带的是自己的昵称和头像
 */
public class ChatMessage {
	private final String content, to, photo, nickName;
	private int type = 1;
	private int status;
	private String attribute;

	public ChatMessage(String content, String to, String photo, String nickName) {
		this.content = content;
		this.to = to;
		this.photo = photo;
		this.nickName = nickName;
	}

	/** 私信的包：正文，属性 type（1 文字，2 语音，3 图片）、自己的 nickName 和 photo */
	public Message toPacket() {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(content);
		// Set as an int property, so the receiver reads it back as an Integer.
		m.setProperty("type", type);
		ChatManager me = ChatManager.getInstance();
		// The sender's nickname and avatar come from the signed-in profile when the packet is
		// built, not from this object's photo and nickName fields.
		if (me.getNickname() != null) {
			m.setProperty("nickName", me.getNickname());
		}
		if (me.getAvatar() != null) {
			m.setProperty("photo", me.getAvatar());
		}
		if (attribute != null) {
			m.setProperty("attribute", attribute);
		}
		return m;
	}

	public String getContent() {
		return content;
	}

	public String getTo() {
		return to;
	}

	public String getPhoto() {
		return photo;
	}

	public String getNickName() {
		return nickName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
