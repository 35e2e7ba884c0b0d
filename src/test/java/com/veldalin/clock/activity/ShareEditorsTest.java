/*
 * Robolectric tests for the two share editors, each built from an intent carrying the platform
 * name. The Weibo test checks that the prefilled invite text holds the logged-in user id, then
 * taps send. The Twitter test hands over a local photo as a file URI, waits for the editor to
 * produce its own image copy, then sends. Both expect the same toast text once the main looper has
 * run the queued work.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.veldalin.clock.application.MyApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;

@RunWith(RobolectricTestRunner.class)
public class ShareEditorsTest {

	@Test
	public void weiboInviteCarriesTheInviteLinkAndReportsTheShare() {
		// Set before the activity is built, so that the prefilled text can carry this id.
		MyApplication.getInstance().setUserId("10001");
		WeiboEditPageActivity a = Robolectric.buildActivity(WeiboEditPageActivity.class,
				new Intent().putExtra("platform", SinaWeibo.NAME)).setup().get();
		String text = ((TextView) a.findViewById(R.id.content)).getText().toString();
		assertTrue(text, text.contains("meth=user.invite&userId=10001"));
		// The send tap may post its result to the main looper, so the looper is idled before the
		// toast is read.
		a.findViewById(R.id.rightButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterSharesTheDownloadedPhoto() throws Exception {
		// A three-byte file gives an exact size to compare against the editor's copy.
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		EditPageActivity a = Robolectric.buildActivity(EditPageActivity.class, new Intent()
				.putExtra("platform", Twitter.NAME).putExtra("photo", photo.toURI().toString()).putExtra("text", "早"))
				.setup().get();
		// imagePath is polled with sleeps and without idling the looper, so it is expected to be
		// set from another thread; this waits at most 100 × 20 ms, about 2 s.
		for (int i = 0; i < 100 && a.imagePath == null; i++) {
			Thread.sleep(20);
		}
		// Equal length (3) shows the editor's copy holds the whole photo.
		assertEquals(3, new File(a.imagePath).length());
		a.findViewById(R.id.rightButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}
}
