package com.veldalin.clock.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.veldalin.clock.activity.R;

/** 一排表示星期一到星期日的小圆点，闹钟重复的那天亮起 */
public class TimeCircleView extends View {

	private boolean[] days = new boolean[7];
	private final int num;
	private final int enableColor;
	private final int disableColor;
	private final float radius;
	private final float gaps;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TimeCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeCircleView);
		num = a.getInt(R.styleable.TimeCircleView_num, 7);
		enableColor = a.getColor(R.styleable.TimeCircleView_enablecolor, 0xff2e8bd6);
		disableColor = a.getColor(R.styleable.TimeCircleView_disablecolor, 0xffcccccc);
		radius = a.getDimension(R.styleable.TimeCircleView_Radius, 4 * density);
		gaps = a.getDimension(R.styleable.TimeCircleView_gaps, 4 * density);
		a.recycle();
	}

	public void setDays(boolean[] days) {
		this.days = days;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = (int) (num * 2 * radius + (num - 1) * gaps) + getPaddingLeft() + getPaddingRight();
		int h = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		for (int i = 0; i < num; i++) {
			paint.setColor(i < days.length && days[i] ? enableColor : disableColor);
			canvas.drawCircle(getPaddingLeft() + radius + i * (2 * radius + gaps), cy, radius, paint);
		}
	}
}
