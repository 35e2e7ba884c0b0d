/*
 * Group-chat message that round-trips through Smack packets. toPacket writes the body, sender
 * details and send time as properties, and fromPacket reads them back, defaulting the content type
 * to text and the time to now. Direction, send status, time text and the other local fields are
 * never sent. They are set on this side only, for display.
 */
package com.veldalin.clock.chat.model;

import com.veldalin.clock.application.MyApplication;

import org.jivesoftware.smack.packet.Message;

/**
 * 群聊里的一条消息；发送者的 id、昵称、头像等作为消息属性随包传递
 */
public class MucChatMessage {
	public enum ContentType {
		text, image, sound
	}

	private String avatar, to, from, nickname, domain, content, jid, timeText, timestamp, sendStatus, filePath,
			senderId, direction;
	private ContentType contentType = ContentType.text;
	private int type, sendState;
	private long time;
	/**
	 * Starts as true and changes only through setPending.
	 */
	private boolean pending = true;

	/** 发往群的消息包，发送者 id 取当前登录的用户 */
	public Message toPacket() {
		Message m = new Message(to, Message.Type.groupchat);
		m.setBody(content);
		// Name and value pairs, where a null value skips its property; a message without an avatar
		// sends no avatar property at all. senderId always comes from the signed-in user, not from
		// the senderId field.
		String[] props = { "senderId", MyApplication.getInstance().getLoginUser(), "avatar", avatar, "nickname",
				nickname, "jid", jid, "domain", domain, "contentType", contentType.name() };
		for (int i = 0; i < props.length; i += 2) {
			if (props[i + 1] != null) {
				m.setProperty(props[i], props[i + 1]);
			}
		}
		// Time is sent as a long property, which is what lets fromPacket recognize it as a Long.
		m.setProperty("time", time);
		return m;
	}

	public void fromPacket(Message m) {
		content = m.getBody();
		from = m.getFrom();
		to = m.getTo();
		// These casts expect String properties; a property of another type throws
		// ClassCastException.
		senderId = (String) m.getProperty("senderId");
		avatar = (String) m.getProperty("avatar");
		nickname = (String) m.getProperty("nickname");
		jid = (String) m.getProperty("jid");
		domain = (String) m.getProperty("domain");
		Object contentTypeName = m.getProperty("contentType");
		// valueOf throws IllegalArgumentException for any name other than text, image or sound.
		contentType = contentTypeName == null ? ContentType.text : ContentType.valueOf((String) contentTypeName);
		Object sentTime = m.getProperty("time");
		// A missing or non-Long time falls back to the local receive time in milliseconds.
		time = sentTime instanceof Long ? (Long) sentTime : System.currentTimeMillis();
		// Whole seconds as a string; for example, 90500 ms gives "90".
		timestamp = time / 1000L + "";
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}
}
