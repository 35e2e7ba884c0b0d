/*
 * Checks both directions of a WebView bridge. ClientCallWebViewInterface turns native calls into
 * javascript: URLs loaded on the WebView, and WebViewCallClientInterface turns calls from the page
 * into Messages sent to a Handler. The Handler copies each message into messages, because Android
 * recycles a delivered Message after handleMessage returns.
 */
package com.qihoo.gamead.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
	private WebView webView;
	private final List<Message> messages = new ArrayList<Message>();
	private WebViewCallClientInterface jsToNative;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new WebView(activity);
		activity.setContentView(webView);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
		jsToNative = new WebViewCallClientInterface(RuntimeEnvironment.getApplication(), handler);
	}

	@Test
	public void nativeCallsLoadTheirJavascriptUrl() {
		ClientCallWebViewInterface nativeToJs = new ClientCallWebViewInterface(webView);
		nativeToJs.clientAppStatusChange("{\"pkg\":\"a\"}");
		// Idling runs any work posted to the main looper before the last URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url.startsWith("javascript:try{"));
		// The JSON argument is placed unchanged inside the call, which sits inside a try block.
		assertTrue(url.contains("window.clientAppStatusChange({\"pkg\":\"a\"})"));

		nativeToJs.getAppInfos();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.getAppInfos()"));
	}

	@Test
	public void emptyStatusLoadsNothing() {
		new ClientCallWebViewInterface(webView).clientAppStatusChange("");
		shadowOf(Looper.getMainLooper()).idle();
		// An empty status should leave the WebView without any loaded URL.
		assertNull(shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void javascriptCallsPostTheirMessages() {
		jsToNative.openApp("app");
		jsToNative.downloadApp("dl");
		jsToNative.pauseDownload("p");
		jsToNative.resumeDownload("r");
		jsToNative.openPage("http://127.0.0.1/");
		jsToNative.getAppInfosCallback("infos");
		jsToNative.showDownloadBtn("1", "btn");
		jsToNative.callClientAppStatusChange();
		shadowOf(Looper.getMainLooper()).idle();

		// The expected what codes are listed in call order. openPage gives 206 and
		// getAppInfosCallback gives 205, so the codes are not in ascending order.
		int[] whats = { 201, 202, 203, 204, 206, 205, 207, 209 };
		assertEquals(whats.length, messages.size());
		for (int i = 0; i < whats.length; i++) {
			assertEquals(whats[i], messages.get(i).what);
		}
		assertEquals("app", messages.get(0).obj);
		// showDownloadBtn sends its first string as the int arg1, here 1, and its second string as
		// obj.
		assertEquals(1, messages.get(6).arg1);
		assertEquals("btn", messages.get(6).obj);
	}

	@Test
	public void emptyJavascriptInputPostsNothing() {
		// Both empty and null input are used, and neither may post a message.
		jsToNative.openApp("");
		jsToNative.downloadApp(null);
		jsToNative.openPage("");
		jsToNative.getAppInfosCallback("");
		jsToNative.pauseDownload("");
		jsToNative.resumeDownload(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(messages.isEmpty());
	}
}
