/*
 * Checks that WechatShare sends a share item to WeChat as a webpage message: to the chat scene or
 * to Moments. The item's title, description and url become the message's title, description and
 * webpage url. A readable image becomes the thumbnail. When WeChat is not installed, nothing is
 * started, and each call shows a toast and logs the same text under "MagicWindow".
 */
package org.yiqigame.tw.mjmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorvirex.share.c.WechatShare;
import com.lorvirex.share.domain.b;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WechatShareTest {

	@Test
	public void shareItemGoesToWeChatWhenInstalled() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A real 300x200 PNG in the cache gives the share a readable image, so the thumbnail data
		// can be checked as non-empty.
		File image = new File(context.getCacheDir(), "share.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Support.installWeChat();
		// b takes title, description, image path and url, in that order, as the assertions below
		// read them back.
		WechatShare.shareToWechat(context, new b("Room 7", "join us", image.getPath(), "https://example.com/r/7"));
		SendMessageToWX.Req chat = Support.sentToWeChat();
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals("https://example.com/r/7", ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
		assertEquals("Room 7", chat.message.title);
		assertEquals("join us", chat.message.description);
		assertTrue(chat.message.thumbData.length > 0);

		// An image path that does not exist still produces a request; only its scene and title are
		// checked.
		WechatShare.shareToMoments(context, new b("Room 8", "watch", "/no/such.png", "https://example.com/r/8"));
		SendMessageToWX.Req moments = Support.sentToWeChat();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals("Room 8", moments.message.title);
	}

	@Test
	public void missingWeChatIsToastedAndLogged() {
		Context context = RuntimeEnvironment.getApplication();
		// WeChat is not installed in this test. Empty and null image paths are both tried, and
		// each call adds one log line.
		WechatShare.shareToMoments(context, new b("Room 8", "watch", "", "https://example.com/r/8"));
		WechatShare.shareToWechat(context, new b("Room 8", "watch", null, "https://example.com/r/8"));
		assertNull(Support.nextStarted());
		assertEquals("There is no WeChat or the version is too low.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("There is no WeChat or the version is too low.",
				"There is no WeChat or the version is too low."), Support.logs("MagicWindow"));
	}
}
