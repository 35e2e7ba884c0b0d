package com.veldalin.clock.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.veldalin.clock.activity.R;

/** 播放按钮：外圈按 当前进度/总时长 画进度环；选中时画播放三角，未选中(正在播放)时画暂停 */
public class PlayView extends CompoundButton {

	private int duration;
	private int progress;
	private final float ringWidth;
	private final int color;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayView);
		duration = a.getInt(R.styleable.PlayView_duration, 0);
		progress = a.getInt(R.styleable.PlayView_currentprogress, 0);
		ringWidth = a.getDimension(R.styleable.PlayView_Paint_Width,
				3 * getResources().getDisplayMetrics().density);
		color = a.getColor(R.styleable.PlayView_Paint_Color, 0xff2e8bd6);
		a.recycle();
	}

	public void setDuration(int duration) {
		this.duration = duration;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy) - ringWidth;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(0xffdddddd);
		canvas.drawCircle(cx, cy, r, paint);
		if (duration > 0 && progress > 0) {
			paint.setColor(color);
			canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90,
					360f * Math.min(progress, duration) / duration, false, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		float s = r / 2;
		if (isChecked()) {
			Path play = new Path();
			play.moveTo(cx - s * 0.6f, cy - s);
			play.lineTo(cx + s, cy);
			play.lineTo(cx - s * 0.6f, cy + s);
			play.close();
			canvas.drawPath(play, paint);
		} else {
			canvas.drawRect(cx - s * 0.8f, cy - s, cx - s * 0.2f, cy + s, paint);
			canvas.drawRect(cx + s * 0.2f, cy - s, cx + s * 0.8f, cy + s, paint);
		}
	}
}
