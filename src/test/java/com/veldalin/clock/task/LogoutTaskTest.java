/*
 * Registers a user on a local Backend, puts its id and session into MyApplication, and checks that
 * LogoutTask makes the server reject that session: the user-home call answers stat "ok" before the
 * task and "fail" after it.
 */
package com.veldalin.clock.task;

import static org.junit.Assert.assertEquals;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTaskTest {
	@Test
	public void logoutEndsTheServerSession() throws Exception {
		Backend backend = new Backend();
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickNm", "a");
		form.put("pwd", "p");
		form.put("bindType", "2");
		form.put("bindNo", "weibo-1");
		JSONObject user = new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
		String userId = user.getString("userId"), session = user.getString("session");
		MyApplication app = MyApplication.getInstance();
		app.setUserId(userId);
		app.setSession(session);
		assertEquals("ok", stat(userId, session));

		// get() blocks until the task has finished, so the check after it sees the logout.
		new LogoutTask().execute(app).get();

		assertEquals("fail", stat(userId, session));
		backend.stop();
	}

	/**
	 * Reads only the stat field of the user-home response for the given id and session.
	 */
	private static String stat(String userId, String session) throws Exception {
		return new JSONObject(ApiClient.getUserHome(userId, session, "", "0", null).getBody()).getString("stat");
	}
}
