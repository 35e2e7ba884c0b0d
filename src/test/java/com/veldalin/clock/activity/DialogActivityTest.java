/*
 * Checks the logout button of DialogActivity. With a saved session, clicking it must clear the
 * user, the in-memory session and the session stored in the "userinfo" preferences. It must also
 * start the login and main screens and finish the dialog; a local backend takes the logout
 * request.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	@Test
	public void logoutClearsTheSessionAndOpensLogin() throws Exception {
		Backend backend = new Backend();
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		MyApplication app = MyApplication.getInstance();
		app.setUserId("10001");
		app.setSession("s");
		// The session is persisted first so the test can prove logout removes it from the
		// preferences, not only from memory.
		app.saveUserInfo();
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class).setup().get();

		activity.findViewById(R.id.logoutbtn).performClick();

		assertNull(app.getLoginUser());
		assertNull(app.getSession());
		assertNull(app.getSharedPreferences("userinfo", 0).getString("session", null));
		// 登录界面在最上面，主界面在它下面
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		backend.stop();
	}
}
