package com.veldalin.clock.utils;

import android.media.MediaRecorder;

import com.veldalin.clock.chart.ClockStateListener;
import com.veldalin.clock.util.Logger;

/**
 * 按住说话的录音：录到 path，停止时把时长和路径交给监听者
 */
public class AudioPlayer {
	private final String path;
	private final int sampleRate;
	private ClockStateListener listener;
	private MediaRecorder recorder;
	private long startTime;

	public AudioPlayer(String path, int sampleRate) {
		this.path = path;
		this.sampleRate = sampleRate;
	}

	public void setListener(ClockStateListener listener) {
		this.listener = listener;
	}

	/** 开始录音，不能录时返回 false */
	public boolean start() {
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioSamplingRate(sampleRate);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Logger.log("record", "录音失败 " + e);
			recorder.release();
			recorder = null;
			return false;
		}
		startTime = System.currentTimeMillis();
		if (listener != null) {
			listener.onRecordStart();
		}
		return true;
	}

	/** 停止录音：cancel 为 false 时交出录好的声音，为 true 时丢弃 */
	public void stop(boolean cancel) {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			cancel = true;
		}
		recorder.release();
		recorder = null;
		if (listener == null) {
			return;
		}
		listener.onRecordStop();
		if (cancel) {
			listener.onRecordCancel();
		} else {
			listener.onVoiceSend(System.currentTimeMillis() - startTime, path);
		}
	}
}
