/*
 * Page-to-native side of the bridge. Page script calls its @JavascriptInterface methods, and each
 * one turns the call into a Message for the Handler given at construction, with a MSG_WEB_* code
 * in what, the string payload in obj and, for the show-button call, a number in arg1. The
 * Handler's owner dispatches on what, so these methods only relay. getSystemInfo is the exception
 * and answers synchronously. Bridge calls arrive on a WebView background thread, so posting to the
 * Handler moves the work onto its looper.
 */
package com.qihoo.gamead.ui.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.qihoo.gamead.AdDebugConfig;
import com.qihoo.gamead.AdLogger;
import com.qihoo.gamead.DeviceIdEncoder;
import com.qihoo.gamead.entity.SystemInfo;

public class WebViewCallClientInterface {
	/**
	 * These are the what codes for messages sent from here; the receiving Handler must switch on
	 * these same values.
	 */
	public static final int MSG_WEB_OPEN_APP = 201;
	public static final int MSG_WEB_START_DOWNLOAD_APP = 202;
	public static final int MSG_WEB_PAUSE_DOWNLOAD_APP = 203;
	public static final int MSG_WEB_RESUME_DOWNLOAD_APP = 204;
	public static final int MSG_WEB_DOWNLOAD_APP_ARRAY = 205;
	public static final int MSG_WEB_OPEN_URL = 206;
	public static final int MSG_WEB_SHOW_DOWNLOAD_BTN = 207;
	public static final int MSG_WEB_CHANGE_APP_STATUS = 208;
	public static final int MSG_WEB_CALL_CHANGE_APP_STATUS = 209;
	
	private Context context = null;
	/**
	 * Each method that carries a payload checks this for null and drops the call when it is null.
	 */
	private Handler handler = null;
	
	public WebViewCallClientInterface(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	@JavascriptInterface
	public void  callClientAppStatusChange() {
		// Sends a bare message with no obj or arg1, which only signals the request.
		Message msg = handler.obtainMessage(MSG_WEB_CALL_CHANGE_APP_STATUS) ;
		handler.sendMessage(msg);
	}
	@JavascriptInterface
	public void openApp(String appInfo) {
		// Null or empty strings are ignored, so the handler never receives an open, download,
		// pause, resume, page or infos message without obj.
		if (TextUtils.isEmpty(appInfo) || handler == null) {
			return ;
		}
		Message msg = handler.obtainMessage(MSG_WEB_OPEN_APP) ;
		msg.obj = appInfo;
		handler.sendMessage(msg);
	}
	@JavascriptInterface
	public void downloadApp(String infos) {
		if (!TextUtils.isEmpty(infos) && handler != null) {
			if (AdDebugConfig.DEBUG_TRACE) {
				AdLogger.log("WebViewCallClientInterface", "downloadApp : " + infos);
			}
			Message msg = handler.obtainMessage(MSG_WEB_START_DOWNLOAD_APP);
			msg.obj = infos;
			handler.sendMessage(msg);
		}
	}
	@JavascriptInterface
	public void openPage(String url) {
		if (!TextUtils.isEmpty(url) && handler != null) {
			Message msg = handler.obtainMessage(MSG_WEB_OPEN_URL);
			msg.obj = url;
			handler.sendMessage(msg);
		}
	}
	@JavascriptInterface
	public void getAppInfosCallback(String infos) {
		if (!TextUtils.isEmpty(infos) && handler != null) {
			if (AdDebugConfig.DEBUG_TRACE) {
				AdLogger.log("WebViewCallClientInterface", "getAppInfosCallback = " + infos);
			}
			// The infos string is passed on unchanged in obj; nothing here parses it.
			Message msg = handler.obtainMessage(MSG_WEB_DOWNLOAD_APP_ARRAY);
			msg.obj = infos;
			handler.sendMessage(msg);
		}
	}
	@JavascriptInterface
	public SystemInfo getSystemInfo() {
		SystemInfo infos = new SystemInfo();
		try{
			// Any failure, such as a missing telephony service, a missing permission or an encoder
			// error, is caught and leaves deviceId as an empty string, so no exception reaches the
			// page.
			String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			infos.deviceId = DeviceIdEncoder.encode(deviceId);
		}catch(Exception e){
			infos.deviceId = "";
		}
		return infos;
	}
	@JavascriptInterface
	public void resumeDownload(String infos) {
		if (!TextUtils.isEmpty(infos) && handler != null) {
			Message msg = handler.obtainMessage(MSG_WEB_RESUME_DOWNLOAD_APP);
			msg.obj = infos;
			handler.sendMessage(msg);
		}
	}
	@JavascriptInterface
	public void pauseDownload(String infos) {
		if (!TextUtils.isEmpty(infos) && handler != null) {
			Message msg = handler.obtainMessage(MSG_WEB_PAUSE_DOWNLOAD_APP);
			msg.obj = infos;
			handler.sendMessage(msg);
		}
	}
	
	@JavascriptInterface
	public void showDownloadBtn(String flag,String infos) {
		if  (handler == null) {
			return ;
		}
		Message msg = handler.obtainMessage(MSG_WEB_SHOW_DOWNLOAD_BTN);
		try {
			// flag must be a decimal integer such as "1"; any other value, null included, throws
			// NumberFormatException and nothing is sent.
			msg.arg1 = Integer.parseInt(flag);
		} catch (NumberFormatException e) {
			return;
		}
		// Unlike the other methods, infos is not checked here and may be null or empty; only flag
		// is validated.
		msg.obj = infos;
		handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public String getAppStatus (String url) {
		return "";
	}
}
