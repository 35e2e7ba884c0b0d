/*
 * Runs the app so it can be looked at rather than checked. It points UrlBuilder at a local
 * Backend, starts ChatServer, builds the activity named by the launch intent and lets the main
 * looper run for about a second. It then prints the visible text and any activity the home screen
 * started, and saves a screenshot. Both servers are stopped at the end, but only if every step
 * before that succeeds.
 */
package com.veldalin.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.chat.ChatServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动程序（不在测试套件里，README：mvn -q test -Dtest=StartApp）：在 Robolectric 里起后端替身和聊天服务器，
 * 按清单的启动入口打开主界面，打印屏幕上的文字，截图存到 target/home.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend backend = new Backend();
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		ChatServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Twenty rounds of a 50 ms sleep plus idling give background loads about a second to post
		// their results to the main looper.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = home.getWindow().getDecorView();
		print(root);
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null) {
			System.out.println("-> " + next.getComponent().getClassName());
		}
		// NATIVE graphics mode makes draw produce real pixels. The bitmap takes the decor view's
		// laid-out size, so a zero width or height would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/home.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/home.png");
		backend.stop();
		ChatServer.stop();
	}

	private static void print(View v) {
		// A hidden view is skipped together with its whole subtree, and an empty TextView prints
		// nothing.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
