/*
 * Delivers three WeChat answers the way WeChat's app would, through the OpenSDK's MMessageActV2
 * channel, to the app's <package>.wxapi.WXEntryActivity, and checks what the game script receives.
 * answer() builds each activity from the intent the SDK started. The test checks that a login
 * answer and a share answer each leave their activity finishing. It then checks the script lines
 * for all three answers, in the order they were sent.
 */
package org.yiqigame.tw.mjmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import win.yiqigame.majiang.wxapi.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	/** WeChat answers through the SDK's own channel, to <package>.wxapi.WXEntryActivity. */
	private static Activity answer(BaseResp resp) throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// The sender context reports WeChat's package name, so the channel sends the answer as
		// coming from WeChat.
		Context weChat = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.tencent.mm";
			}
		};
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		// The token marks the bundle as a message; the response fields written by toBundle travel
		// beside it.
		bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
		args.bundle = bundle;
		assertTrue(MMessageActV2.send(weChat, args));
		Intent intent = Support.nextStarted();
		// The resolved entry must be an activity-alias: targetActivity names the class that is
		// actually built, and a plain activity entry would leave it null.
		ResolveInfo entry = app.getPackageManager().resolveActivity(intent, 0);
		return Robolectric.buildActivity(Class.forName(entry.activityInfo.targetActivity).asSubclass(Activity.class), intent)
				.setup().get();
	}

	@Test
	public void weChatAnswersReachScript() throws Exception {
		Robolectric.buildActivity(AppActivity.class).setup();
		Support.installWeChat();
		SendAuth.Resp login = new SendAuth.Resp();
		login.errCode = BaseResp.ErrCode.ERR_OK;
		// The apostrophe checks escaping: the expected script holds '0a1\'b'.
		login.code = "0a1'b";
		assertTrue(answer(login).isFinishing());
		SendMessageToWX.Resp share = new SendMessageToWX.Resp();
		share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		assertTrue(answer(share).isFinishing());

		SendAuth.Resp refused = new SendAuth.Resp();
		refused.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		// Here only the script line is checked, not whether the activity finishes.
		answer(refused);
		// Each result is the answer's errCode: ERR_OK gives 0, ERR_USER_CANCEL gives -2 and
		// ERR_AUTH_DENIED gives -4.
		assertEquals(Arrays.asList("qp.event.send('wxLoginResult', {'result':'0', 'code':'0a1\\'b'});",
				"qp.event.send('wxShareUrlResult', {'result':'-2', 'code':'200'});",
				"qp.event.send('wxLoginResult', {'result':'-4', 'code':'0'});"), Support.script());
	}
}
