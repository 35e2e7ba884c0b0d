/*
 * Robolectric tests of the app's custom views, each built in code inside a plain Activity and
 * shown through show, which idles the main looper so layout runs. Touch-driven views receive a
 * synthetic gesture from drag. Listener callbacks are appended to calls, so one string comparison
 * checks both which callbacks fired and in what order. Drawing is checked through the legacy
 * canvas shadow's record of arcs and rects.
 */
package com.veldalin.clock.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSettings;

import com.android.superdeskclock.DigitalClock;
import com.veldalin.clock.activity.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own Activity and an empty
	 * calls list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> calls = new ArrayList<String>();

	private void show(View view) {
		activity.setContentView(view);
		// Idling runs the layout pass, so views have sizes and positions before the test touches
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 按下、分几步拖动、松开 */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// The gesture is a down, five evenly spaced moves 10 ms apart, then an up at 60 ms; for
		// example, a drag from 100 to 600 moves 100 px per step.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void pullFiresHeaderOrFooterAndCompletionHidesIt() {
		PullToRefreshView pull = new PullToRefreshView(activity, null);
		pull.addView(new ListView(activity));
		// Called by hand because no inflater calls it for a view built in code.
		pull.onFinishInflate();
		pull.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			public void onHeaderRefresh(PullToRefreshView view) {
				calls.add("header");
			}
		});
		pull.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			public void onFooterRefresh(PullToRefreshView view) {
				calls.add("footer");
			}
		});
		show(pull);
		View header = pull.findViewById(R.id.pull_to_refresh_progress);
		View footer = pull.findViewById(R.id.pull_to_load_progress);

		// A 50 px pull fires nothing, and a 500 px pull fires the header listener and leaves its
		// progress view shown until onRefreshComplete. A 500 px push upward then fires the footer
		// in the same way.
		drag(pull, 100, 100, 100, 150);
		assertTrue(calls.isEmpty());
		drag(pull, 100, 100, 100, 600);
		assertEquals("[header]", calls.toString());
		assertTrue(header.isShown());
		pull.onRefreshComplete();
		assertFalse(header.isShown());

		drag(pull, 100, 600, 100, 100);
		assertEquals("[header, footer]", calls.toString());
		assertTrue(footer.isShown());
		pull.onRefreshComplete();
		assertFalse(footer.isShown());
	}

	@Test
	public void slidingMenuOpensBothMenusAndReportsIt() {
		SlidingMenu menu = new SlidingMenu(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.viewBehind, "@layout/refresh_header")
				.addAttribute(R.attr.viewAbove, "@layout/refresh_footer").build());
		// Mode 2 allows menus on both sides, as the right menu opening below shows; the secondary
		// menu is inflated from a layout.
		menu.setMenuMode(2);
		menu.setMenuOffset(0.35f);
		menu.setSecondaryMenu(R.layout.activity_register_dialog);
		menu.setOnMenuStateListener(new SlidingMenu.OnMenuStateListener() {
			public void onMenuStateChanged(int menuState) {
				calls.add("state" + menuState);
			}
		});
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			public void onOpen() {
				calls.add("open");
			}
		});
		show(menu);
		View left = menu.getMenuView();
		View right = menu.findViewById(R.id.register_dialogitem1);

		menu.showMenu();
		// showMenu opens only the left menu and moves the content to the right.
		assertTrue(menu.isMenuShowing() && left.isShown() && !right.isShown());
		assertTrue(menu.getContentView().getTranslationX() > 0);
		menu.closeMenu();
		assertFalse(menu.isMenuShowing() || left.isShown());
		// 向左拉开右侧菜单，点一下露出的内容页关上
		drag(menu, 400, 300, 50, 300);
		assertTrue(menu.isSecondaryMenuShowing() && right.isShown() && !left.isShown());
		drag(menu, 20, 300, 20, 300);
		assertFalse(menu.isSecondaryMenuShowing());
		// Each open reports open and then its state, 1 for the left menu and 2 for the right, and
		// each close reports state 0.
		assertEquals("[open, state1, state0, open, state2, state0]", calls.toString());
	}

	@Test
	public void playViewTogglesAndDrawsProgress() {
		PlayView play = new PlayView(activity, null);
		play.setChecked(true);
		// A click toggles the checked state, here from true to false.
		play.performClick();
		assertFalse(play.isChecked());
		play.layout(0, 0, 100, 100);
		// Progress 250 of duration 1000 is a quarter turn, so the first arc drawn sweeps 360 × 250
		// / 1000 = 90 degrees; two rects are drawn with paint.
		play.setDuration(1000);
		play.setProgress(250);
		Canvas canvas = new Canvas();
		play.draw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
		assertEquals(90f, drawn.getDrawnArc(0).sweepAngle, 0.01f);
		assertEquals(2, drawn.getRectPaintHistoryCount());
	}

	@Test
	public void digitalClockHidesAmPmIn24HourMode() {
		ShadowSettings.set24HourTimeFormat(true);
		final TextView time = new TextView(activity), amPm = new TextView(activity);
		time.setId(R.id.timeDisplay);
		amPm.setId(R.id.am_pm);
		// The initializer adds the two children under the ids that the clock uses and runs
		// onFinishInflate by hand, as inflation would.
		show(new DigitalClock(activity) {
			{
				addView(time);
				addView(amPm);
				onFinishInflate();
			}
		});
		// With the 24-hour setting the time reads HH:MM and the AM/PM view is hidden.
		assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
		assertFalse(amPm.isShown());
	}
}
