/*
 * Receives WeChat SDK callbacks for this activity, forwards login and share results as JavaScript
 * events on the Cocos2d-x GL thread, then closes itself. onCreate and onNewIntent hand each
 * launching intent to the SDK, which calls back onResp; the forwarding goes through
 * AppActivity.app, which must already be set.
 */
package org.torvano.game.alaxzmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import win.yiqigame.majiang.wxapi.AppActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	private static final String mTag = "WXEntryActivity";
	// IWXAPI 是第三方app和微信通信的openApi接口
	public IWXAPI wxApi = null;
	//填入申请时微信后台给的AppID
	public static final String WXAPPID = "YOUR_WX_APP_ID";
	public static WXEntryActivity app = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, WXAPPID, true);
    	wxApi.registerApp(WXAPPID);//注册到微信
		wxApi.handleIntent(getIntent(), this); 
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest one.
        setIntent(intent);
        // Relies on wxApi having been created in onCreate.
        wxApi.handleIntent(intent, this);
    }
    
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp res) {
		//以下是微信反馈结果
		Log.i(mTag, "@@@@@@@@@@@@@@"+res.errCode);
		// Only these two response types reach the game or close the activity.
		if(res instanceof SendAuth.Resp){
			final SendAuth.Resp _resp = (SendAuth.Resp)res;
			AppActivity.app.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {				
					int errCode = _resp.errCode;
					String code = _resp.code;
					// A null code is sent as "0", so the JavaScript literal is never the text
					// null.
					if(code == null){
						code="0";
					}
					Log.i(mTag, "login "+code);
					// 转义后再拼入 JS 字符串字面量
					String safeCode = code.replace("\\", "\\\\").replace("'", "\\'");
					Cocos2dxJavascriptJavaBridge.evalString(
							  "qp.event.send('wxLoginResult', {'result':'"+errCode+"', 'code':'"+safeCode+"'});");
				}
			});
			// The Runnable keeps its own reference to the response, so closing now does not affect
			// it.
			finish();
		}
		else if (res instanceof SendMessageToWX.Resp) { //分享回调
			final SendMessageToWX.Resp _resp = (SendMessageToWX.Resp)res;
			AppActivity.app.runOnGLThread(new Runnable() {			
				@Override
				public void run() {
					Log.i(mTag, "SendMessageToWX: "+_resp.errCode );
					Cocos2dxJavascriptJavaBridge.evalString(
						  "qp.event.send('wxShareUrlResult', {'result':'"+_resp.errCode+"', 'code':'200'});");
				}
			});
			finish();
		}
		
	}

}
