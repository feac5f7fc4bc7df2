package org.yiqigame.tw.mjmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.lorvirex.share.c.WechatShare;
import com.lorvirex.share.domain.b;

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
		File image = new File(context.getCacheDir(), "share.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Support.install("com.tencent.mm", null);
		WechatShare.shareToWechat(context, new b("Room 7", "join us", image.getPath(), "https://example.com/r/7"));
		Intent chat = Support.nextStarted();
		assertEquals("com.tencent.mm", chat.getPackage());
		assertEquals("Room 7", chat.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("join us https://example.com/r/7", chat.getStringExtra(Intent.EXTRA_TEXT));

		WechatShare.shareToMoments(context, new b("Room 8", "watch", "/no/such.png", "https://example.com/r/8"));
		assertEquals("Room 8", Support.nextStarted().getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void missingWeChatIsToastedAndLogged() {
		Context context = RuntimeEnvironment.getApplication();
		WechatShare.shareToMoments(context, new b("Room 8", "watch", "", "https://example.com/r/8"));
		WechatShare.shareToWechat(context, new b("Room 8", "watch", null, "https://example.com/r/8"));
		assertNull(Support.nextStarted());
		assertEquals("There is no WeChat or the version is too low.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("There is no WeChat or the version is too low.",
				"There is no WeChat or the version is too low."), Support.logs("MagicWindow"));
	}
}
