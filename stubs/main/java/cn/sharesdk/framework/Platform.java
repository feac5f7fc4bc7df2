/*
 * Stand-in for a ShareSDK platform (not served here). It hands the share on to the WeChat OpenSDK:
 * the client is valid when the SDK finds WeChat installed; share() sends one webpage request with
 * url, title, text as description and the image as thumbnail, to the chat for Wechat and to Moments
 * for WechatMoments. The app gives ShareSDK no WeChat app id, so the SDK's API is made without one.
 * No init call gives it a context, so it takes the running application's.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.sharesdk.wechat.moments.WechatMoments;

public class Platform {
	public static final String TAG = "ShareSDK";
	private final String mName;
	private final IWXAPI mWxApi;

	Platform(String name) {
		mName = name;
		mWxApi = WXAPIFactory.createWXAPI(application(), null);
	}

	private static Context application() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no running application", e);
		}
	}

	public boolean isClientValid() {
		return mWxApi.isWXAppInstalled();
	}

	public void share(ShareParams params) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = params.url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = params.title;
		msg.description = params.text;
		msg.setThumbImage(params.imageData);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = WechatMoments.NAME.equals(mName) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		Log.i(TAG, mName + " share type " + params.shareType + ": " + params.title + " sent " + mWxApi.sendReq(req));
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
