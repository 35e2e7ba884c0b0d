/*
 * Checks that login data outlives a process restart. restart() makes a new MyApplication, attaches
 * the running app's base context through reflection, because attachBaseContext is protected, then
 * runs onCreate, so the new object sees only what saveUserInfo stored. After clearUserInfo, a
 * further restart must find no logged-in user.
 */
package com.veldalin.clock.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	private MyApplication restart() {
		MyApplication app = new MyApplication();
		ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		return app;
	}

	@Test
	public void loggedInSessionSurvivesRestart() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.setUserId("1001");
		app.setSession("s-42");
		app.setNickname("小明");
		app.saveUserInfo();

		MyApplication again = restart();
		assertEquals("1001", again.getLoginUser());
		assertEquals("s-42", again.getSession());
		assertEquals("小明", again.getNickname());
		// The XMPP user is expected to be the user id with the chat domain appended.
		assertEquals("1001@chat.example", again.getXmppUser());

		again.clearUserInfo();
		assertNull(restart().getLoginUser());
	}
}
