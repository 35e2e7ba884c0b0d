package com.veldalin.clock.tools;

import android.content.Context;
import android.media.MediaPlayer;

import com.veldalin.clock.view.PlayView;

import java.io.IOException;

/**
 * 播放一段声音的播放器
 */
public class SoundPlayer {
	private final Context context;
	private final MediaPlayer player;
	private ProgressListener listener;

	public SoundPlayer(Context context, MediaPlayer player) {
		this.context = context;
		this.player = player;
	}

	public void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}

	/** 播放网址或本地文件（position 为列表中的行），播放中每 200 ms 报一次进度，播完报 -1 */
	public void play(PlayView view, String url, int recordId, final int position) {
		stop();
		try {
			player.setDataSource(url);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				new Thread() {
					public void run() {
						try {
							while (player.isPlaying()) {
								if (listener != null) {
									listener.postProgress(player.getCurrentPosition(), player.getDuration(), position);
								}
								Thread.sleep(200);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (listener != null) {
							listener.postProgress(-1, 0, position);
						}
					}
				}.start();
			}
		});
		player.prepareAsync();
	}

	public void stop() {
		if (player.isPlaying()) {
			player.stop();
		}
		player.reset();
	}
}
