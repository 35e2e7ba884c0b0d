package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choosingACollectionItemChecksItForMode4() {
		AlarmDbHelper db = AlarmDbHelper.getInstance(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 2; i++) {
			CollectionItem item = new CollectionItem();
			item.ringId = i;
			item.nickName = "ring" + i;
			item.createTime = "1000";
			db.addCollection(item);
		}
		CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.workup_melist);
		idle();
		// 最新的排在前面并已勾选；选第二行（ring1）
		assertEquals("ring2", activity.items.get(0).nickName);
		list.performItemClick(list.getChildAt(1), 1, 0);
		idle();
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.img)).isChecked());
		activity.findViewById(R.id.rightButton).performClick();

		assertEquals(4, PrefsUtil.getMode(activity));
		assertEquals("ring1", db.getCollection().nickName);
		assertEquals(2, db.queryItems(1, null, 12).size());
		assertTrue(activity.isFinishing());
	}
}
