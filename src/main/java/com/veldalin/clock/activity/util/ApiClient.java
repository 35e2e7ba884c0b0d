/*
 * Sends every server request through one shared pooled HttpClient with a 10 second connect timeout
 * and a 20 second socket timeout. Most endpoint wrappers either post a prebuilt JSONObject through
 * post(), or build one from alternating key and value arguments through call(). Each endpoint
 * address is the rest.do path with its meth name, resolved by UrlBuilder. post() turns a non-200
 * status into an ApiResponse with a null body and other I/O errors into null, while the multipart
 * methods return the body string or null.
 */
package com.veldalin.clock.activity.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import com.veldalin.clock.application.MyApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器通信：JSON 请求体以 POST 发送，应答正文放在 ApiResponse 中。
 * 连接超时抛出 ConnectTimeoutException，其他网络错误返回 null。
 */
public class ApiClient {
	// 服务器只用 http；只注册 http，不加载 SSL 工厂（与系统自带的旧版 org.apache.http 类冲突）
	private static final HttpClient client = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000)
					.setSocketTimeout(20000).build()).build();

	/**
	 * Returns an ApiResponse with a null body for a non-200 status, and null when the request
	 * fails with any other I/O error.
	 */
	public static ApiResponse post(JSONObject json, String url) throws ConnectTimeoutException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
		try {
			HttpResponse res = client.execute(post);
			String body = EntityUtils.toString(res.getEntity(), "UTF-8");
			return new ApiResponse(res.getStatusLine().getStatusCode() == 200 ? body : null);
		} catch (ConnectTimeoutException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 注册（手机号或第三方账号），file 为头像，可为 null */
	public static String postMultipart(Map<String, String> params, File file, String fileField)
			throws IOException {
		return postMultipart(UrlBuilder.build("/rest.do?meth=user.register"), params, file, fileField);
	}

	/** 表单上传到 url，file 可为 null */
	public static String postMultipart(String url, Map<String, String> params, File file, String fileField)
			throws IOException {
		// Text fields are sent as UTF-8 plain text, and a null value becomes an empty field.
		ContentType text = ContentType.create("text/plain", Charset.forName("UTF-8"));
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Map.Entry<String, String> e : params.entrySet()) {
			builder.addTextBody(e.getKey(), e.getValue() == null ? "" : e.getValue(), text);
		}
		// A null or missing file is skipped, so the request goes out with text fields only.
		if (file != null && file.exists()) {
			builder.addBinaryBody(fileField, file);
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		// Unlike post(), connection and read errors propagate to the caller instead of becoming
		// null.
		HttpResponse res = client.execute(post);
		String body = EntityUtils.toString(res.getEntity(), "UTF-8");
		return res.getStatusLine().getStatusCode() == 200 ? body : null;
	}

	/** 聊天的图片或语音上传（ext 如 ".jpg"），返回文件的地址，失败时 null */
	public static String uploadChatFile(File file, String ext) {
		MyApplication app = MyApplication.getInstance();
		HttpPost post = new HttpPost(rest("chat.upload"));
		// String.valueOf turns a null user or session into the text null rather than failing.
		post.setEntity(MultipartEntityBuilder.create().addTextBody("userId", String.valueOf(app.getLoginUser()))
				.addTextBody("session", String.valueOf(app.getSession())).addTextBody("ext", ext)
				.addBinaryBody("file", file).build());
		try {
			HttpResponse res = client.execute(post);
			JSONObject json = new JSONObject(EntityUtils.toString(res.getEntity(), "UTF-8"));
			// A non-ok stat gives null; an ok reply without data.url throws and also ends as null
			// in the catch.
			return "ok".equals(json.optString("stat")) ? json.getJSONObject("data").getString("url") : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 按绑定类型查找已注册的用户（手机通讯录或第三方好友） */
	public static ApiResponse getBindUsers(JSONObject json) throws ConnectTimeoutException {
		// Posts the caller's JSON as given; unlike call() and AccountUtil, nothing is added to it
		// here.
		return post(json, rest("user.getBindUsers"));
	}

	public static ApiResponse thirdPartyLogin(String bindType, String phoneType, String appver,
			String lang, String bindNo, String token, String device, int pushType, String pushToken)
			throws ConnectTimeoutException {
		// pushType is put as a JSON number, and the other arguments as strings.
		return call("user.thirdPartyLogin", "bindType", bindType, "phoneType", phoneType, "appver",
				appver, "lang", lang, "bindNo", bindNo, "token", token, "device", device,
				"pushType", pushType, "pushToken", pushToken);
	}

	/**
	 * This and the other JSONObject wrappers differ only in the meth name they post to; the JSON
	 * must already hold every field that method expects.
	 */
	public static ApiResponse requestAlarmMusic(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("alarm.requestAlarmMusic"));
	}

	public static ApiResponse setAlarmSex(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("user.setAlarmSex"));
	}

	public static ApiResponse uploadLocation(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("user.uploadLocation"));
	}

	public static ApiResponse getUserHome(String userId, String session, String coreUser,
			String encoding, String token) throws ConnectTimeoutException {
		// Null arguments are left out of the request body, since JSONObject.put with a null value
		// removes the key.
		return call("user.home", "userId", userId, "session", session, "coreUser", coreUser,
				"encoding", encoding, "token", token);
	}

	public static ApiResponse getWakeupCount(String userId, String session, String coreUser,
			String token, String type, long lastTime) throws ConnectTimeoutException {
		// lastTime is sent as a JSON number.
		return call("wup.getCnt", "userId", userId, "session", session, "coreUser", coreUser,
				"token", token, "type", type, "lastTime", lastTime);
	}

	public static ApiResponse updatePlace(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("user.updatePlace"));
	}

	public static ApiResponse updateSign(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("user.updateSign"));
	}

	public static ApiResponse updateDream(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("user.updateDream"));
	}

	public static ApiResponse updateBirthday(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("user.updateBirthday"));
	}

	public static ApiResponse updateNickname(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("user.updateNickname"));
	}

	public static ApiResponse updateSex(String userId, String session, String sex)
			throws ConnectTimeoutException {
		// sex is sent as a string here, not as a number.
		return call("user.updateSex", "userId", userId, "session", session, "sex", sex);
	}

	public static ApiResponse searchUser(String userId, String session, String nickNm,
			String encoding) throws ConnectTimeoutException {
		return call("user.searchUser", "userId", userId, "session", session, "nickNm", nickNm,
				"encoding", encoding);
	}

	public static ApiResponse requestWakeUpList(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("wup.requestWakeUpList"));
	}

	public static ApiResponse getWakeUpFriends(String userId, String session, String coreUser,
			String memberId, int no, int size) throws ConnectTimeoutException {
		// no and size are paging values sent as JSON numbers.
		return call("user.getWakeUpFriends", "userId", userId, "session", session, "coreUser",
				coreUser, "memberId", memberId, "no", no, "size", size);
	}

	public static ApiResponse report(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("user.report"));
	}

	/** taId 不为空时查询对方的黑名单里是否有我，否则分页取我的黑名单 */
	public static ApiResponse getBlacklist(String userId, String session, String coreUser,
			String lang, int no, int size, String taId) throws ConnectTimeoutException {
		// A null taId is omitted from the body by JSONObject.put, while an empty string would
		// still be sent.
		return call("user.getBlacklist", "userId", userId, "session", session, "coreUser", coreUser,
				"lang", lang, "no", no, "size", size, "taId", taId);
	}

	public static ApiResponse addToBlacklist(String userId, String session, String taId,
			String lang) throws ConnectTimeoutException {
		return call("user.addToBlacklist", "userId", userId, "session", session, "taId", taId,
				"lang", lang);
	}

	public static ApiResponse removeFromBlacklist(String userId, String session, String taId,
			String device) throws ConnectTimeoutException {
		// This call sends device where the other blacklist and follow calls send lang.
		return call("user.removeFromBlacklist", "userId", userId, "session", session, "taId", taId,
				"device", device);
	}

	public static ApiResponse addFollow(String userId, String session, String taId, String lang)
			throws ConnectTimeoutException {
		return call("user.addFollow", "userId", userId, "session", session, "taId", taId, "lang",
				lang);
	}

	public static ApiResponse cancelFollow(String userId, String session, String taId,
			String lang) throws ConnectTimeoutException {
		return call("user.cancelFollow", "userId", userId, "session", session, "taId", taId,
				"lang", lang);
	}

	public static ApiResponse getRecordList(JSONObject json) throws ConnectTimeoutException {
		return post(json, rest("alarm.getRecordList"));
	}

	public static ApiResponse deleteAlarm(String userId, String session, String alarmId,
			String lang) throws ConnectTimeoutException {
		// alarmId is sent as a string.
		return call("alarm.deleteAlarm", "userId", userId, "session", session, "alarmId", alarmId,
				"lang", lang);
	}

	private static String rest(String meth) {
		// Appends the method name to the rest.do query before UrlBuilder resolves the full
		// address.
		return UrlBuilder.build("/rest.do?meth=" + meth);
	}

	static ApiResponse call(String meth, Object... pairs) throws ConnectTimeoutException {
		JSONObject json = new JSONObject();
		try {
			// pairs must hold alternating String keys and values; an odd count throws
			// ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
			for (int i = 0; i < pairs.length; i += 2) {
				json.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			// JSONObject.put rejects values such as NaN or infinite doubles with JSONException,
			// which surfaces here as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		return post(json, rest(meth));
	}
}
