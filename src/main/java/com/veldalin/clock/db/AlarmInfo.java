/*
 * Plain holder for one wake-up sound. pickWakeRecord fills it from an alarms row or from a
 * collection item, and saveFriendAlarm writes it into the alarms table. Only some fields persist:
 * aacPath, ringName, content, imagePath and createTime have no alarms column.
 */
package com.veldalin.clock.db;

/**
 * 一条叫醒声音：服务器下发的陌生人或好友叫醒（musicPath 为下载到本地的文件），或收藏的铃声与自己的录音
 * （aacPath 为自己录音的本地文件）。userType：0 陌生人，2 好友铃声列表，100 好友叫醒；sourceType 2 为微信。
 */
public class AlarmInfo {
	/**
	 * Server id of the sound; for a collection item it holds ringId, and containsAlarm and
	 * deleteAlarms match on it.
	 */
	private int alarmId;
	/**
	 * The waker's user id; updateAvatar matches alarms rows on it.
	 */
	private int userId;
	private String alarmUrl;
	/**
	 * Local file of a downloaded sound, read back from the alarms row.
	 */
	private String musicPath;
	/**
	 * Filled only from a collection item's path in collection mode.
	 */
	private String aacPath;
	private int sourceType;
	private int userType;
	private int sex;
	private int duration;
	/**
	 * praiseCount, place, sign, grade, noSex, saveTime and birthday are saved but not read back by
	 * pickWakeRecord, so a picked sound leaves them at their defaults.
	 */
	private int praiseCount;
	private String nickName;
	private String photo;
	private String smallPhoto;
	private String place;
	private String distance;
	private int follow;
	private String sign;
	private int grade;
	private int noSex;
	/**
	 * Milliseconds as text; saveFriendAlarm parses it with Long.parseLong and uses now when it is
	 * null.
	 */
	private String saveTime;
	private String birthday;
	private String ringName;
	private String content;
	private String imagePath;
	private String createTime;

	public int getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	public void setAlarmUrl(String alarmUrl) {
		this.alarmUrl = alarmUrl;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public void setMusicPath(String musicPath) {
		this.musicPath = musicPath;
	}

	public String getAacPath() {
		return aacPath;
	}

	public void setAacPath(String aacPath) {
		this.aacPath = aacPath;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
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

	public String getSmallPhoto() {
		return smallPhoto;
	}

	public void setSmallPhoto(String smallPhoto) {
		this.smallPhoto = smallPhoto;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getFollow() {
		return follow;
	}

	public void setFollow(int follow) {
		this.follow = follow;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getNoSex() {
		return noSex;
	}

	public void setNoSex(int noSex) {
		this.noSex = noSex;
	}

	public String getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(String saveTime) {
		this.saveTime = saveTime;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getRingName() {
		return ringName;
	}

	public void setRingName(String ringName) {
		this.ringName = ringName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
