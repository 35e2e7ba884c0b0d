/*
 * Callback interface whose methods all default to doing nothing, so implementers override only
 * what they need. onProgressUpdate and onVoiceSend forward by default to onPlayProgress and
 * onVoiceRecorded. An implementation of either name therefore receives both.
 */
package com.veldalin.clock.chart;

/**
 * 录音和播放的回调。响铃界面实现录音的一组，聊天界面实现播放的一组；
 * 录好的声音和进度在两组里各有一个名字，录音一组的默认实现交给播放一组的同名回调。
 */
public interface ClockStateListener {
	default void onRecordStart() {
	}

	default void onProgressUpdate(long current, long max) {
		onPlayProgress(current, max);
	}

	/** 录好一段声音：时长（毫秒）和文件路径 */
	default void onVoiceSend(long duration, String path) {
		onVoiceRecorded(duration, path);
	}

	default void onRecordStop() {
	}

	default void onRecordCancel() {
	}

	default void onPlayStopped() {
	}

	default void onStartPlay() {
	}

	default void onEndPlay() {
	}

	default void onPlayProgress(long current, long max) {
	}

	default void onVoiceRecorded(long duration, String path) {
	}
}
