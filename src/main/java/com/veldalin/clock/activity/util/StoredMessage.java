/*
 * Mutable record for one private message saved on the device, holding its row id, the other party,
 * sender, content, display names and several state fields, plus a playing flag. Every field is set
 * through its setter and reads null, 0 or false until then.
 */
package com.veldalin.clock.activity.util;

/**
 * 本地保存的一条私信（AlarmDbHelper 的 messages 表）
 */
public class StoredMessage {
	// type：1 文字，2 语音，3 图片，4 "谁叫醒了我"
	public static final int WOKEUPME = 4;

	/**
	 * long id has the width of a database row id; it reads 0 until set.
	 */
	private long id;
	private String targetId;
	private String sender;
	private String content;
	/**
	 * type and category are plain ints; only WOKEUPME is named here, so other type codes appear as
	 * bare numbers.
	 */
	private int type;
	private String nickName;
	private String headUrl;
	/**
	 * extra, readState, sendStatus and direction are free strings; no values are checked here.
	 */
	private String extra;
	private String readState;
	private String sendStatus;
	private int category;
	private String direction;
	private boolean playing;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getReadState() {
		return readState;
	}

	public void setReadState(String readState) {
		this.readState = readState;
	}

	public String getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
