/* Replacement for the app's JSON disk cache library: stores each key as a file in the app's cache folder. */
package org.cache;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JsonCache {
	private static JsonCache instance;
	private static JSONObject userHome;
	private final File dir;

	private JsonCache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public static synchronized JsonCache get(Context context) {
		if (instance == null) {
			instance = new JsonCache(new File(context.getCacheDir(), "JsonCache"));
		}
		return instance;
	}

	/** 个人主页数据，只在内存中 */
	public static JSONObject getUserHome() {
		return userHome;
	}

	public static void setUserHome(JSONObject home) {
		userHome = home;
	}

	private File file(String key) {
		try {
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void put(String key, String value) {
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			out.write(value.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, JSONArray value) {
		put(key, value.toString());
	}

	public void put(String key, JSONObject value) {
		put(key, value.toString());
	}

	private synchronized String getAsString(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			int n = 0;
			while (n < data.length) {
				n += in.read(data, n, data.length - n);
			}
			in.close();
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public JSONArray getAsJSONArray(String key) {
		try {
			String s = getAsString(key);
			return s == null ? null : new JSONArray(s);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONObject getAsJSONObject(String key) {
		try {
			String s = getAsString(key);
			return s == null ? null : new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}
}
