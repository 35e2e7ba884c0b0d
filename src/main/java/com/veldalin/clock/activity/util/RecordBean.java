/*
 * Mutable row of the recording history, combining values stored as strings with playback fields
 * that the class itself never changes. Those fields, playing, progress and playDuration, are read
 * and written only through their accessors.
 */
package com.veldalin.clock.activity.util;

/**
 * 录音历史的一行：服务器上的叫醒录音，或本地未上传的录音（alarmId "-1"）
 */
public class RecordBean {
	private int id;
	/**
	 * alarmId is a String, so the local marker must be compared as text, for example
	 * "-1".equals(getAlarmId()).
	 */
	private String alarmId;
	private String alarmUrl;
	private String duration;
	private String time;
	private String totalCount;
	private String praiseCountText;
	/**
	 * excellent is an int with no range check here.
	 */
	private int excellent;
	/**
	 * playing starts false and progress and playDuration start at 0 for every new row, so a
	 * freshly built list shows nothing playing.
	 */
	private boolean playing;
	private int progress;
	private int playDuration;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	public void setAlarmUrl(String alarmUrl) {
		this.alarmUrl = alarmUrl;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public String getPraiseCountText() {
		return praiseCountText;
	}

	public void setPraiseCountText(String praiseCountText) {
		this.praiseCountText = praiseCountText;
	}

	public int getExcellent() {
		return excellent;
	}

	public void setExcellent(int excellent) {
		this.excellent = excellent;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(int playDuration) {
		this.playDuration = playDuration;
	}
}
