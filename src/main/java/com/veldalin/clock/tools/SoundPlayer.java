package com.veldalin.clock.tools;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 播放一段声音的播放器
 */
public class SoundPlayer {
	private final Context context;
	private final MediaPlayer player;

	public SoundPlayer(Context context, MediaPlayer player) {
		this.context = context;
		this.player = player;
	}

	public void stop() {
		if (player.isPlaying()) {
			player.stop();
		}
		player.reset();
	}
}
