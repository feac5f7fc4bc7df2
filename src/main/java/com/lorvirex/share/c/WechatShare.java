/*
 * Builds a ShareSDK share request holding a 150x150 thumbnail, a title, a text and a URL, and
 * hands it to either the WeChat friends platform or the WeChat Moments platform. The two methods
 * fill the parameters identically and differ only in which platform they look up. If that platform
 * reports no valid client, nothing is shared and a short toast shows the message instead.
 */
package com.lorvirex.share.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lorvirex.common.util.c;
import com.lorvirex.common.util.q;

public class WechatShare {

	public static void shareToWechat(Context context, com.lorvirex.share.domain.b sharePlatform) {
		
		Platform.ShareParams sp = new Platform.ShareParams();  
     	sp.setShareType(4);
     	// The value is used as an image file path. When it is empty or null, or when decodeFile
     	// cannot read it and returns null, a blank 150x150 ARGB_8888 bitmap is used, so image data
     	// is always set.
     	if(!TextUtils.isEmpty(sharePlatform.c())){
     		Bitmap decodeFile = BitmapFactory.decodeFile(sharePlatform.c());
     		sp.setImageData(decodeFile!=null?
     				Bitmap.createScaledBitmap(decodeFile, 150, 150, true):
         			Bitmap.createScaledBitmap(
         	                Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888), 150, 150, true));
     	}else{
     		sp.setImageData(Bitmap.createScaledBitmap(
         			Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888), 150, 150, true));
     	}
     	
		sp.setTitle(sharePlatform.a()); 
     	sp.setText(sharePlatform.b());
     	sp.setUrl(sharePlatform.e());

		Platform weChat = ShareSDK.getPlatform(Wechat.NAME);  
		// Sharing is only attempted when isClientValid reports a usable WeChat client on the
		// device.
		if(weChat.isClientValid()){
			weChat.share(sp);  
		}else{
			Toast.makeText(context, q.a("未安装微信或者微信版本过低。", "There is no WeChat or the version is too low."), Toast.LENGTH_SHORT).show();
			c.d(q.a("未安装微信或者微信版本过低。", "There is no WeChat or the version is too low."));
		}
	}

	/**
	 * Same steps as shareToWechat, but the request goes to the WechatMoments platform.
	 */
	public static void shareToMoments(Context context, com.lorvirex.share.domain.b sharePlatform) {
		
		Platform.ShareParams sp = new Platform.ShareParams();  
     	sp.setShareType(4);  
     	if(!TextUtils.isEmpty(sharePlatform.c())){
     		Bitmap decodeFile = BitmapFactory.decodeFile(sharePlatform.c());
     		sp.setImageData(decodeFile!=null?
     				Bitmap.createScaledBitmap(decodeFile, 150, 150, true):
         			Bitmap.createScaledBitmap(
         	                Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888), 150, 150, true));
     	}else{
     		sp.setImageData(Bitmap.createScaledBitmap(
         			Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888), 150, 150, true));
     	}
     	sp.setTitle(sharePlatform.a()); 
     	sp.setText(sharePlatform.b());
     	sp.setUrl(sharePlatform.e());

		Platform weChatMoment = ShareSDK.getPlatform(WechatMoments.NAME);
		if(weChatMoment.isClientValid()){
			weChatMoment.share(sp);
		}else{
			Toast.makeText(context, q.a("未安装微信或者微信版本过低。", "There is no WeChat or the version is too low."), Toast.LENGTH_SHORT).show();
			c.d(q.a("未安装微信或者微信版本过低。", "There is no WeChat or the version is too low."));
		}
	}
	
}
