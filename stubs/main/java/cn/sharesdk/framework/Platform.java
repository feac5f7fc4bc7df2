/*
 * Stand-in for a ShareSDK platform (not served here). The client is valid when the WeChat package
 * is installed; share() hands title, text and url to it in a SEND intent. No init call gives it a
 * context, so it takes the running application's.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

public class Platform {
	public static final String TAG = "ShareSDK";
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	private final String mName;

	Platform(String name) {
		mName = name;
	}

	private static Context application() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no running application", e);
		}
	}

	public boolean isClientValid() {
		try {
			application().getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void share(ShareParams params) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(WECHAT_PACKAGE);
		intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
		intent.putExtra(Intent.EXTRA_TEXT, params.text + " " + params.url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.i(TAG, mName + " share type " + params.shareType + ": " + params.title);
		application().startActivity(intent);
	}

	public static class ShareParams {
		int shareType;
		Bitmap imageData;
		String title;
		String text;
		String url;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
