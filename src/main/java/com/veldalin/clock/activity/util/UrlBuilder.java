/*
 * Builds server request URLs by prefixing a path with a base address read once from resources, and
 * holds fixed storage subdirectory names under one app folder. Each get method appends a
 * URL-encoded query value to a fixed rest.do path.
 */
package com.veldalin.clock.activity.util;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.application.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 拼接服务器地址，以及本地存储目录名。
 */
public class UrlBuilder {
	public static final String APP_DIR = "veldalin";
	/**
	 * Each directory constant starts with a slash so it can be appended to a root path; a root
	 * plus musicDir ends in /veldalin/music.
	 */
	public static final String musicDir = "/" + APP_DIR + "/music";
	public static final String wechatMusicDir = "/" + APP_DIR + "/wechatmusic";
	public static final String startSoundDir = "/" + APP_DIR + "/startsound";
	public static final String recordDir = "/" + APP_DIR + "/record";
	public static final String VOICE_DIR = "/" + APP_DIR + "/voice";
	public static final String IMAGE_DIR = "/" + APP_DIR + "/image";
	public static final String RESEND_DIR = "/" + APP_DIR + "/resend";

	/** 服务器地址，未设置时取 R.string.server_url */
	public static String baseUrl;

	public static String build(String path) {
		// The resource is read on first use only; setting baseUrl beforehand overrides it, and
		// MyApplication.getInstance() must already be set up at the first call.
		if (baseUrl == null) {
			baseUrl = MyApplication.getInstance().getString(R.string.server_url);
		}
		return baseUrl + path;
	}

	public static String getBlessingListUrl(String openId) {
		return build("/rest.do?meth=xmas.getBlessingList&openid=" + encode(openId));
	}

	public static String getChristmasCheckUrl(String openId) {
		return build("/rest.do?meth=xmas.check&openid=" + encode(openId));
	}

	public static String buildInviteUrl(String userId) {
		return build("/rest.do?meth=user.invite&userId=" + encode(userId));
	}

	private static String encode(String s) {
		try {
			// Null becomes an empty value and a space becomes +, so a null openId yields a query
			// ending in openid= with nothing after it.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			return "";
		}
	}
}
