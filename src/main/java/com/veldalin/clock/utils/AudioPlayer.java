package com.veldalin.clock.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.veldalin.clock.chart.ClockStateListener;
import com.veldalin.clock.util.Logger;

/**
 * 按住说话的录音：录到 path，停止时把时长和路径交给监听者；
 * 也播放聊天里的语音和叫醒音乐，开始和结束时告诉监听者
 */
public class AudioPlayer {
	private final String path;
	private final int sampleRate;
	private ClockStateListener listener;
	private MediaRecorder recorder;
	private long startTime;
	private MediaPlayer player;
	private OnPlayStateListener playStateListener;
	private boolean stopped;

	/** 播放开始（true）或结束（false） */
	public interface OnPlayStateListener {
		void onPlayStateChanged(boolean playing);
	}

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

	public void setOnPlayStateListener(OnPlayStateListener listener) {
		playStateListener = listener;
	}

	public boolean isPlaying() {
		return player != null;
	}

	/** 播放本地文件 */
	public void play(String path) {
		playUrl(path, null);
	}

	/** 播放文件或网络地址，准备好后开始；放完自己停 */
	public void playUrl(String url, Context context) {
		stop();
		stopped = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (stopped || mp != player) {
					return;
				}
				mp.start();
				if (listener != null) {
					listener.onStartPlay();
				}
				if (playStateListener != null) {
					playStateListener.onPlayStateChanged(true);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			Logger.log("play", "播放失败 " + e);
			stop();
		}
	}

	/** 停止播放 */
	public void stop() {
		if (player == null) {
			return;
		}
		player.release();
		player = null;
		if (listener != null) {
			listener.onEndPlay();
		}
		if (playStateListener != null) {
			playStateListener.onPlayStateChanged(false);
		}
	}

	/** 标为已停止：还在准备的声音不再开始 */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void release() {
		stop();
	}
}
