/*
 * Calls three account endpoints through ApiClient.call, with send() putting the logged-in user id
 * and session in front of every request's key-value pairs. A request succeeds only when the
 * response body parses as JSON whose stat field equals ok. Any failure, including network errors,
 * counts as false.
 */
package com.veldalin.clock.activity.util;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.bean.AccountItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定、解绑第三方账号，刷新绑定状态；登录用户和 session 取自 MyApplication。
 */
public class AccountUtil {

	/** bindNo 为第三方平台的用户 id，bindType 为账号类型码 */
	public static boolean bind(String bindNo, String bindType, String token) {
		return "ok".equals(stat(send("user.bind", "bindNo", bindNo, "bindType", bindType, "token", token)));
	}

	public static boolean unbind(AccountItem item) {
		return "ok".equals(stat(send("user.unbind", "bindType", item.type)));
	}

	/** 按服务器的绑定列表设置每项的 bound；请求失败时原样返回 */
	public static List refreshBindStatus(List accounts) {
		// A successful reply with an empty or missing list marks every account unbound.
		JSONObject res = send("user.getBindList");
		if (!"ok".equals(stat(res))) {
			return accounts;
		}
		Set<String> types = new HashSet<String>();
		JSONArray list = res.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			types.add(list.optJSONObject(i).optString("bindType"));
		}
		for (Object o : accounts) {
			// Every element must be an AccountItem, or the cast throws.
			AccountItem item = (AccountItem) o;
			item.bound = types.contains(item.type);
		}
		return accounts;
	}

	private static JSONObject send(String meth, Object... pairs) {
		MyApplication app = MyApplication.getInstance();
		// pairs must alternate key and value; the four prefixed entries keep that layout.
		Object[] all = new Object[pairs.length + 4];
		all[0] = "userId";
		all[1] = app.getLoginUser();
		all[2] = "session";
		all[3] = app.getSession();
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		try {
			ApiResponse res = ApiClient.call(meth, all);
			return res == null || res.getBody() == null ? null : new JSONObject(res.getBody());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String stat(JSONObject res) {
		// Null when there was no response; a missing stat field gives an empty string.
		return res == null ? null : res.optString("stat");
	}
}
