/*
 * Robolectric tests for the NeedToKnow guide screen. One test checks that its list offers only the
 * guide for an installed package and that choosing it opens WhichOne. The other checks that a
 * stored "mask" flag shows a one-time hint, which hides the back button until the hint is touched.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NeedToKnowTest {

	@Test
	public void choosingTheInstalledAppOpensItsGuide() {
		PackageInfo lbe = new PackageInfo();
		lbe.packageName = "com.lbe.security";
		// With only this package installed, the list holds exactly one entry.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(lbe);
		NeedToKnow activity = Robolectric.buildActivity(NeedToKnow.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);

		Intent guide = shadowOf(activity).getNextStartedActivity();
		assertEquals(WhichOne.class.getName(), guide.getComponent().getClassName());
		// The chosen entry is passed to WhichOne as whichone 2; the built page must inflate
		// button1.
		assertEquals(2, guide.getIntExtra("whichone", -1));
		WhichOne page = Robolectric.buildActivity(WhichOne.class, guide).setup().get();
		assertNotNull(page.findViewById(R.id.button1));
	}

	@Test
	public void firstLaunchHintHidesBackUntilTouched() {
		// A mask of "1" in the isFirstLoad prefs makes the hint show.
		RuntimeEnvironment.getApplication().getSharedPreferences("isFirstLoad", 0).edit().putString("mask", "1").commit();
		NeedToKnow activity = Robolectric.buildActivity(NeedToKnow.class).setup().get();
		assertEquals(View.VISIBLE, activity.rightText.getVisibility());
		assertEquals(View.GONE, activity.leftButton.getVisibility());
		// Action 0 is ACTION_DOWN. Touching the hint brings back leftButton and records that the
		// hint was shown, so the next build hides it.
		activity.rightText.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 0, 0, 0));
		assertEquals(View.VISIBLE, activity.leftButton.getVisibility());
		// 只提示一次
		activity = Robolectric.buildActivity(NeedToKnow.class).setup().get();
		assertEquals(View.GONE, activity.rightText.getVisibility());
	}
}
