/*
 * Shows that ChristmasActivity lists the blessings the local backend holds for the user's openId,
 * newest first. It also shows that the same list comes back from JsonCache when there is no
 * network. The first test posts blessings through the backend, reads them online, then rebuilds
 * the activity offline. The second seeds the cache directly under "<openId>_christmas_blessing"
 * and checks that an entry whose time is JSON null still renders.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;

import org.cache.JsonCache;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChristmasActivityTest {

	/**
	 * Reads the current text of a TextView by id from the given activity; the id must belong to a
	 * TextView.
	 */
	private static String text(ChristmasActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheBlessingsFetchedForTheUserAlsoOfflineFromTheCache() throws Exception {
		Backend backend = new Backend();
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		for (String name : new String[] { "A", "B", "C" }) {
			ApiClient.post(new JSONObject().put("to", "qq-1").put("name", name).put("wish", "w"),
					UrlBuilder.build("/rest.do?meth=xmas.bless"));
		}
		// A blessing sent to another openId must not appear, which keeps the count at three
		// blessings plus the placeholder row.
		ApiClient.post(new JSONObject().put("to", "qq-2").put("name", "X"), UrlBuilder.build("/rest.do?meth=xmas.bless"));
		MyApplication.getInstance().setOpenId("qq-1");

		ChristmasActivity a = Robolectric.buildActivity(ChristmasActivity.class).setup().get();
		// Waits up to 200 × 20 ms, idling the main looper each round so results posted from the
		// background are applied to the views.
		for (int i = 0; i < 200 && text(a, R.id.christmas_display_blessing2).isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 一行占位加三条祝福（新的在前），多于三行时轮换显示
		assertEquals("收到4个圣诞祝福", text(a, R.id.christmas_receive_blessing));
		assertTrue(text(a, R.id.christmas_display_blessing2), text(a, R.id.christmas_display_blessing2).endsWith("收到C的祝福"));
		assertTrue(text(a, R.id.christmas_display_blessing3).endsWith("收到B的祝福"));
		backend.stop();

		// 没有网络：缓存的祝福照样轮换显示
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the rebuilt activity show the cached blessings, since the
		// backend is already stopped.
		shadowOf(cm).setActiveNetworkInfo(null);
		ChristmasActivity b = Robolectric.buildActivity(ChristmasActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("收到4个圣诞祝福", text(b, R.id.christmas_receive_blessing));
		assertTrue(text(b, R.id.christmas_display_blessing2).endsWith("收到C的祝福"));
	}

	@Test
	public void aBlessingWhoseTimeCameAsNullStillShows() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MyApplication.getInstance().setOpenId("qq-1");
		JsonCache.get(app).put("qq-1_christmas_blessing",
				new JSONArray().put(new JSONObject().put("name", "A").put("time", JSONObject.NULL)));
		// Offline, only the cache seeded above is read; one blessing plus the placeholder row
		// gives a count of 2.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ChristmasActivity a = Robolectric.buildActivity(ChristmasActivity.class).setup().get();
		assertEquals("收到2个圣诞祝福", text(a, R.id.christmas_receive_blessing));
		assertTrue(text(a, R.id.christmas_display_blessing2).endsWith("收到A的祝福"));
	}
}
