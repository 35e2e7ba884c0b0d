package com.veldalin.clock.tools;

/**
 * 播放进度（从播放线程回调）：progress 为 -1 表示播完
 */
public interface ProgressListener {
	void postProgress(int progress, int duration, int position);
}
