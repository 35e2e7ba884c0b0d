package com.veldalin.clock.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.veldalin.clock.activity.R;

/**
 * 内容页(viewAbove)压在左侧菜单(viewBehind)和右侧菜单(setSecondaryMenu)上面，
 * 向右拉开左菜单，向左拉开右菜单。
 */
public class SlidingMenu extends FrameLayout {

	public interface OnMenuStateListener {
		/** menuState：0 关闭，1 左侧菜单打开，2 右侧菜单打开 */
		void onMenuStateChanged(int menuState);
	}

	public interface OnOpenListener {
		void onOpen();
	}

	private final View menu;
	private final View content;
	private View secondaryMenu;
	private OnMenuStateListener stateListener;
	private OnOpenListener openListener;
	/** 0 只有左菜单，1 只有右菜单，2 左右都有 */
	private int mode;
	/** 0 只能从边缘拉，1 全屏都能拉，2 不能拉 */
	private int touchMode = 1;
	/** 菜单打开时内容页还露出的宽度比例 */
	private float menuOffset;
	private float fadeDegree;
	private int state;
	private float downX;
	private float downY;
	private boolean dragging;
	private final int slop;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		int behind = a.getResourceId(R.styleable.SlidingMenu_viewBehind, 0);
		int above = a.getResourceId(R.styleable.SlidingMenu_viewAbove, 0);
		a.recycle();
		LayoutInflater inflater = LayoutInflater.from(context);
		menu = inflater.inflate(behind, this, false);
		content = inflater.inflate(above, this, false);
		addView(menu);
		addView(content);
		menu.setVisibility(INVISIBLE);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuMode(int mode) {
		this.mode = mode;
	}

	public void setMenuOffset(float offset) {
		menuOffset = offset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchMode(int touchMode) {
		this.touchMode = touchMode;
	}

	public void setSecondaryMenu(int layoutId) {
		secondaryMenu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		((LayoutParams) secondaryMenu.getLayoutParams()).gravity = Gravity.RIGHT;
		secondaryMenu.setVisibility(INVISIBLE);
		addView(secondaryMenu, 1);
	}

	public void setOnMenuStateListener(OnMenuStateListener listener) {
		stateListener = listener;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public View getMenuView() {
		return menu;
	}

	public View getContentView() {
		return content;
	}

	public void showMenu() {
		setState(1);
	}

	public void closeMenu() {
		setState(0);
	}

	public boolean isMenuShowing() {
		return state == 1;
	}

	public boolean isSecondaryMenuShowing() {
		return state == 2;
	}

	private void setState(int newState) {
		boolean changed = newState != state;
		state = newState;
		scrollContent(offset());
		if (changed) {
			if (newState != 0 && openListener != null) {
				openListener.onOpen();
			}
			if (stateListener != null) {
				stateListener.onMenuStateChanged(newState);
			}
		}
	}

	private int menuWidth() {
		return (int) (getWidth() * (1 - menuOffset));
	}

	private int offset() {
		return state == 1 ? menuWidth() : state == 2 ? -menuWidth() : 0;
	}

	/** 移动内容页，露出的菜单随拉开的程度由暗变亮 */
	private void scrollContent(float x) {
		int w = menuWidth();
		content.setTranslationX(x);
		float alpha = w == 0 ? 1 : 1 - fadeDegree * (1 - Math.abs(x) / w);
		menu.setVisibility(x > 0 || state == 1 ? VISIBLE : INVISIBLE);
		menu.setAlpha(alpha);
		if (secondaryMenu != null) {
			secondaryMenu.setVisibility(x < 0 || state == 2 ? VISIBLE : INVISIBLE);
			secondaryMenu.setAlpha(alpha);
		}
	}

	private float clamp(float x) {
		int w = menuWidth();
		float min = mode != 0 && secondaryMenu != null ? -w : 0;
		float max = mode != 1 ? w : 0;
		return Math.max(min, Math.min(max, x));
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = (int) (MeasureSpec.getSize(widthSpec) * (1 - menuOffset));
		menu.getLayoutParams().width = w;
		if (secondaryMenu != null) {
			secondaryMenu.getLayoutParams().width = w;
		}
		super.onMeasure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		scrollContent(offset());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			dragging = false;
			// 菜单打开时按在露出的内容页上：由这里接手，点一下就关上
			return state != 0 && content.getLeft() + content.getTranslationX() <= downX
					&& downX <= content.getRight() + content.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			float dx = e.getX() - downX;
			boolean edge = downX < 2 * slop || downX > getWidth() - 2 * slop;
			if (touchMode != 2 && (touchMode == 1 || edge || state != 0)
					&& Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.getY() - downY)
					&& clamp(offset() + dx) != offset()) {
				dragging = true;
			}
			return dragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = clamp(offset() + e.getX() - downX);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(e.getX() - downX) > slop && touchMode != 2) {
				dragging = true;
			}
			if (dragging) {
				scrollContent(x);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int half = menuWidth() / 2;
			setState(!dragging ? 0 : x > half ? 1 : x < -half ? 2 : 0);
			dragging = false;
			break;
		}
		return true;
	}
}
