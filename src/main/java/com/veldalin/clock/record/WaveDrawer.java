package com.veldalin.clock.record;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 录音时的实时波形：一个线程把录音机最近的样本不停地画到 SurfaceView 上，
 * 背景图铺满，波形以 baseLine 为中线，最新的样本在右边。
 */
public class WaveDrawer {
	public int baseLine;
	private int rateX = 1;
	private int rateY = 1;
	private int stepX = 1;
	private volatile boolean running;

	/** rateX：每 rateX 个样本取一点；rateY：幅度除以 rateY 得像素；stepX：两点的水平间距（像素） */
	public void init(int rateX, int rateY, int stepX) {
		this.rateX = rateX;
		this.rateY = rateY;
		this.stepX = stepX;
	}

	public void start(final short[] source, final int size, final SurfaceView view, final Paint paint,
			final Bitmap background) {
		running = true;
		new Thread() {
			public void run() {
				SurfaceHolder holder = view.getHolder();
				int count = size / rateX;
				float[] lines = new float[count * 4];
				while (running) {
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
						if (background != null) {
							canvas.drawBitmap(background, null, bounds, null);
						}
						int x = bounds.right - count * stepX;
						synchronized (source) {
							for (int i = 1; i < count; i++) {
								lines[i * 4] = x + (i - 1) * stepX;
								lines[i * 4 + 1] = baseLine - source[(i - 1) * rateX] / rateY;
								lines[i * 4 + 2] = x + i * stepX;
								lines[i * 4 + 3] = baseLine - source[i * rateX] / rateY;
							}
						}
						canvas.drawLines(lines, 4, (count - 1) * 4, paint);
						holder.unlockCanvasAndPost(canvas);
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	public void stop() {
		running = false;
	}
}
