package com.veldalin.clock.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.utils.SdCardUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.amrnb.AmrNbCodec;

/**
 * 录音机（单例）：从麦克风读 8 kHz 16 位单声道样本，编码写进 .amr 文件；
 * 最近一秒的样本放在 waveSource 里给 WaveDrawer 画波形。也负责播放转换好的录音。
 */
public class SoundRecorder {
	public static final int SAMPLE_RATE = 8000;
	/** 幅度低于它的样本算静音 */
	private static final int SILENCE = 1000;
	private static SoundRecorder instance;

	public final short[] waveSource = new short[SAMPLE_RATE];
	public final int waveSize = waveSource.length;
	/** 静音的总秒数 */
	public double silenceDuration;
	private AudioRecord audioRecord;
	private Thread thread;
	private volatile boolean recording;
	private volatile long samples;
	private String filePath;
	private MediaPlayer player;

	public static synchronized SoundRecorder getInstance() {
		if (instance == null) {
			instance = new SoundRecorder();
		}
		return instance;
	}

	/** 开始录音，成功返回 1000 */
	public int startRecording() {
		stop();
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 1600);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
		final OutputStream out;
		try {
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IOException("no microphone");
			}
			filePath = SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath() + UrlBuilder.recordDir).getPath()
					+ "/" + RecordPaths.getRecordId() + ".amr";
			out = new BufferedOutputStream(new FileOutputStream(filePath));
			AmrNbCodec.writeHeader(out);
			record.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			record.release();
			return -1;
		}
		audioRecord = record;
		samples = 0;
		silenceDuration = 0;
		recording = true;
		thread = new Thread() {
			public void run() {
				short[] buf = new short[SAMPLE_RATE / 10];
				try {
					while (recording) {
						int n = record.read(buf, 0, buf.length);
						if (n <= 0) {
							continue;
						}
						AmrNbCodec.encode(buf, n, out);
						int quiet = 0;
						for (int i = 0; i < n; i++) {
							quiet += Math.abs(buf[i]) < SILENCE ? 1 : 0;
						}
						silenceDuration += (double) quiet / SAMPLE_RATE;
						synchronized (waveSource) {
							System.arraycopy(waveSource, n, waveSource, 0, waveSize - n);
							System.arraycopy(buf, 0, waveSource, waveSize - n, n);
						}
						samples += n;
					}
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		return 1000;
	}

	/** 录音的 .amr 文件 */
	public String getFilePath() {
		return filePath;
	}

	/** 录下的时长（毫秒） */
	public long getDuration() {
		return samples * 1000 / SAMPLE_RATE;
	}

	/** 同 AudioRecord：3 正在录音，1 已停止 */
	public int getState() {
		return recording ? AudioRecord.RECORDSTATE_RECORDING : AudioRecord.RECORDSTATE_STOPPED;
	}

	/** 结束录音（文件写完才返回）并停止播放 */
	public void stop() {
		if (recording) {
			recording = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		if (player != null && player.isPlaying()) {
			player.stop();
		}
	}

	public void release() {
		stop();
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** 播放转换好的录音（RecordMainActivity.recordFilePath） */
	public void play(Context context) {
		release();
		player = MediaPlayer.create(context, Uri.fromFile(new File(RecordMainActivity.recordFilePath)));
		if (player != null) {
			player.start();
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}
}
