/*
 * Drives the game's AppActivity under Robolectric and checks what it does for the script: SDK
 * setup and lifecycle forwarding, room links, location, WeChat and LINE login and sharing, the
 * clipboard, analytics and the exit dialog. Each test launches the activity and then acts through
 * AppActivity's static entry points. Results are read from Support: script() gives the lines
 * evaluated in the script, logs(tag) gives other log lines, and nextStarted() gives the activities
 * the app started. Support.logs idles the main looper first, so work the app posted has already
 * run when an assertion reads.
 */
package org.yiqigame.tw.mjmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.lorvirex.MagicWindowSDK;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.yiqigame.utils.YQGJSBridge;

import java.io.InputStream;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import win.yiqigame.majiang.wxapi.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	/**
	 * setup() takes the activity through create, start and resume, which also fills
	 * AppActivity.app and the static fields of YQGJSBridge.
	 */
	private static ActivityController<AppActivity> launch() {
		return Robolectric.buildActivity(AppActivity.class).setup();
	}

	@Test
	public void launchRegistersSdksShowsGlViewAndReachesLifecycle() {
		ActivityController<AppActivity> controller = launch();
		AppActivity activity = controller.get();
		// AppActivity.app and YQGJSBridge.context point at the activity most recently created, so
		// tests that launch again replace them.
		assertSame(activity, AppActivity.app);
		assertNotNull(YQGJSBridge.wxApi);
		assertSame(activity, YQGJSBridge.context);
		assertTrue(Support.logs("MobClickCppHelper").contains("init YOUR_UMENG_APPKEY Android"));
		// initSDK must be the first call made to MLink.
		assertEquals(Arrays.asList("initSDK"), Support.logs("MLink").subList(0, 1));
		// The Cocos GL surface is the first child of the content frame.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);

		// Session logs only resume and pause, while PluginWrapper also gets init and onDestroy, so
		// destroy is forwarded only to the plugin wrapper.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("onResume", "onPause"), Support.logs("Session"));
		assertEquals(Arrays.asList("init", "onResume", "onPause", "onDestroy"), Support.logs("PluginWrapper"));
		assertTrue(Support.logs("MobClickCppHelper").contains("onPause"));
	}

	@Test
	public void roomLinkOfTheLaunchIntentIsReadOnce() {
		// The launch intent's roomId is parsed as an integer. getWxRoomId returns it once and then
		// 0, so the first read consumes the room.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mjmj://alaxzmj?roomId=1234"));
		Robolectric.buildActivity(AppActivity.class, link).setup();
		assertEquals(1234, AppActivity.getWxRoomId());
		assertEquals(0, AppActivity.getWxRoomId());
		// A room that comes from the launch intent is not pushed to the script; the script must
		// pull it with getWxRoomId.
		assertTrue(Support.script().isEmpty());

		// an empty or non-numeric roomId leaves no room
		Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mjmj://alaxzmj?roomId=abc"))).setup();
		// Neither "abc" nor an empty value gives a room, and neither one fails the launch or the
		// router.
		MagicWindowSDK.getMLink().router(Uri.parse("mjmj://hall?roomId="));
		assertEquals(0, AppActivity.getWxRoomId());
	}

	@Test
	public void roomLinkAfterBackgroundTellsScriptOnce() {
		// With the activity stopped, the first link is sent to the script as wxEnterRoom, with the
		// number unquoted.
		launch().pause().stop();
		MagicWindowSDK.getMLink().router(Uri.parse("mjmj://alaxzmj?roomId=77"));
		assertEquals(Arrays.asList("qp.event.send('wxEnterRoom', {roomId:77});"), Support.script());
		// A second link adds no script line; it only replaces the pending room, so getWxRoomId
		// then gives 88.
		MagicWindowSDK.getMLink().router(Uri.parse("mjmj://alaxzmj?roomId=88"));
		assertEquals(1, Support.script().size());
		assertEquals(88, AppActivity.getWxRoomId());

		// another host goes to the default router; without roomId it leaves no room
		MagicWindowSDK.getMLink().router(Uri.parse("mjmj://hall?roomId=5"));
		// The hall host stores roomId=5 without telling the script.
		assertEquals(5, AppActivity.getWxRoomId());
		// A link with no roomId clears the pending room back to 0.
		MagicWindowSDK.getMLink().router(Uri.parse("mjmj://hall"));
		assertEquals(0, AppActivity.getWxRoomId());
	}

	@Test
	public void locationFixReachesScript() {
		AppActivity activity = launch().get();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, isLocationEnabled reports 0 and startLocation registers no
		// listener.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(0, AppActivity.isLocationEnabled());
		AppActivity.startLocation();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Having only the network provider on is enough for isLocationEnabled to report 1.
		assertEquals(1, AppActivity.isLocationEnabled());
		// Opens the system screen for location sources.
		AppActivity.openLocationSetting();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", Support.nextStarted().getAction());
		// With GPS off, YQGLocationMgr requests the network provider, so a network fix simulated
		// here reaches its listener.
		AppActivity.startLocation();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(25.5);
		fix.setLongitude(121.25);
		shadowOf(lm).simulateLocation(fix);
		// The line appears only after Support.script idles the looper, which lets the posted
		// GL-thread work run.
		assertEquals(Arrays.asList("qp.event.send('locationResult', {'latitude':'25.5','longitude':'121.25'});"),
				Support.script());
	}

	@Test
	public void wxLoginSendsAuthRequestOrAnswersRefusal() throws Exception {
		launch();
		// Without WeChat installed, wxLogin answers at once with result -1 and code 500.
		assertFalse(AppActivity.getWXAppInstalled());
		AppActivity.wxLogin("");
		assertEquals(Arrays.asList("qp.event.send('wxLoginResult', {'result':'-1', 'code':'500'});"), Support.script());

		// installWeChat signs the package with the certificate the SDK checks, after which
		// getWXAppInstalled is true.
		Support.installWeChat();
		assertTrue(AppActivity.getWXAppInstalled());
		AppActivity.wxLogin("");
		// The auth request travels as extras on an intent sent to com.tencent.mm; fromBundle reads
		// them back.
		Intent intent = Support.nextStarted();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		SendAuth.Req req = new SendAuth.Req();
		req.fromBundle(intent.getExtras());
		assertEquals("snsapi_userinfo", req.scope);
		assertEquals("qphall", req.state);
		// Sending the request adds no script line; only the earlier refusal is there.
		assertEquals(1, Support.script().size());
	}

	@Test
	public void lineLoginAnswersUserCancelAndError() {
		AppActivity activity = launch().get();
		// LINE login is started for a result, aimed at the LINE package and carrying LineAPPID as
		// the channel id.
		AppActivity.LineLogin("");
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LineLoginApi.LINE_PACKAGE, login.getPackage());
		assertEquals(AppActivity.LineAPPID, login.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID));

		Intent success = new Intent().putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "SUCCESS")
				.putExtra(LineLoginApi.EXTRA_DISPLAY_NAME, "阿明").putExtra(LineLoginApi.EXTRA_USER_ID, "U42")
				.putExtra(LineLoginApi.EXTRA_PICTURE_URL, "https://example.com/p.png")
				.putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "tok");
		// Three results are fed in order: success, cancel, and a result with no data intent. Each
		// one produces one LineLoginResult line.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, success);
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED,
				new Intent().putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "CANCEL"));
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);

		List<String> script = Support.script();
		// On success the user JSON is Base64 encoded, sitting between this prefix and the
		// four-character tail '}); that the substring removes.
		String prefix = "qp.event.send('LineLoginResult', {'result':'0' , 'user':'";
		assertTrue(script.get(0).startsWith(prefix));
		// Decoded with the JDK decoder; the single-line encoding of utils.Base64 has no line
		// breaks to strip.
		String user = new String(java.util.Base64.getDecoder().decode(
				script.get(0).substring(prefix.length(), script.get(0).length() - 4)));
		assertEquals("{\"nickname\": \"阿明\", \"headimgurl\": \"https://example.com/p.png\", \"uid\": \"U42\", \"token\": \"tok\"}", user);
		// The CANCEL response gives result -1, and a null data intent gives -2.
		assertEquals(Arrays.asList("qp.event.send('LineLoginResult', {'result':'-1'});",
				"qp.event.send('LineLoginResult', {'result':'-2'});"), script.subList(1, 3));
	}

	@Test
	public void clipboardTextReachesScriptEscaped() {
		AppActivity activity = launch().get();
		// An empty clipboard sends nothing to the script.
		AppActivity.getCopyLabel();
		assertTrue(Support.script().isEmpty());

		// The text includes a single quote, a backslash and a newline, to exercise escaping.
		AppActivity.copyLabel("房间 'A'\\1\n");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("房间 'A'\\1\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		AppActivity.getCopyLabel();
		// The text is escaped for a single-quoted script literal: a quote becomes backslash-quote,
		// a backslash becomes two backslashes, and a newline becomes backslash-n.
		assertEquals(Arrays.asList("qp.event.send('getCopyLabel','房间 \\'A\\'\\\\1\\n');"), Support.script());

		// A clip that holds a URI instead of text produces no new line.
		clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("mjmj://alaxzmj?roomId=7")));
		AppActivity.getCopyLabel();
		assertEquals(1, Support.script().size());
	}

	@Test
	public void wxShareUrlSendsWebpageOrTextOrToasts() throws Exception {
		launch();
		// Without WeChat installed, the share only shows a toast and starts nothing.
		AppActivity.wxShareURL("Room 7", "join", "https://example.com/r/7", 1);
		assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
		assertNull(Support.nextStarted());

		Support.installWeChat();
		// Scene 1 selects the timeline. A webpage message carries the title, the description, the
		// url and a non-empty thumbnail.
		AppActivity.wxShareURL("Room 7", "join", "https://example.com/r/7", 1);
		SendMessageToWX.Req req = Support.sentToWeChat();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("Room 7", req.message.title);
		assertEquals("join", req.message.description);
		assertEquals("https://example.com/r/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertTrue(req.message.thumbData.length > 0);

		// With url "no" the share becomes a text message. Its text is the title followed by the
		// description, here "Room 7" plus " join". Scene 0 selects a chat session.
		AppActivity.wxShareURL("Room 7", " join", "no", 0);
		req = Support.sentToWeChat();
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("Room 7 join", ((WXTextObject) req.message.mediaObject).text);
		assertTrue(req.transaction.startsWith("text"));
	}

	@Test
	public void lineShareUrlOpensChooserOrToasts() throws Exception {
		launch();
		assertFalse(AppActivity.getLineAppInstalled());
		// Without LINE installed, the share shows a toast and starts nothing.
		AppActivity.LineShareURL("Room 7", "join ", "https://example.com/r/7", 0);
		assertEquals("No Installed Line！！", ShadowToast.getTextOfLatestToast());
		assertNull(Support.nextStarted());

		// Once LINE is installed with an activity for text/plain SEND intents, getLineAppInstalled
		// reports true.
		Support.install(LineLoginApi.LINE_PACKAGE, "text/plain");
		assertTrue(AppActivity.getLineAppInstalled());
		AppActivity.LineShareURL("Room 7", "join ", "https://example.com/r/7", 0);
		Intent chooser = Support.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent aimed at the LINE package.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(LineLoginApi.LINE_PACKAGE, share.getPackage());
		assertEquals("Room 7", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// EXTRA_TEXT is the description followed directly by the url, so the trailing space in
		// "join " is the only separator.
		assertEquals("join https://example.com/r/7", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void analyticsRecordsLoginAndEvents() {
		launch();
		AppActivity.UMengPlayerLogin("player9");
		AppActivity.UMengPlayerEvent("win", "hu");
		// An event with an empty label is logged without a label. Debug mode is set before
		// sign-in.
		AppActivity.UMengPlayerEvent("lose", "");
		assertEquals(Arrays.asList("setDebugMode true", "onProfileSignIn player9"), Support.logs("UMGameAgent"));
		assertEquals(Arrays.asList("onEvent win label:hu", "onEvent lose"), Support.logs("MobclickAgent"));
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp-land")
	public void screenShareSendsCaptureToWeChatOrLine() throws Exception {
		AppActivity activity = launch().get();
		Support.installWeChat();
		AppActivity.wxShareScreen(1);
		AppActivity.wxShareScreen(0);
		// Two back-to-back captures produce only one request to WeChat, with scene 1 (timeline).
		// nextStarted is empty afterwards.
		Support.logs("AppActivity");
		SendMessageToWX.Req req = Support.sentToWeChat();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
		assertTrue(req.message.thumbData.length > 0);
		assertTrue(req.transaction.startsWith("img"));
		assertNull(Support.nextStarted());

		AppActivity.wxShareScreen(0);
		// Idling the looper through logs lets the capture finish before the request is read.
		Support.logs("AppActivity");
		assertEquals(SendMessageToWX.Req.WXSceneSession, Support.sentToWeChat().scene);

		Support.install(LineLoginApi.LINE_PACKAGE, "image/jpeg");
		// LINE needs an image/jpeg SEND activity for its screen share.
		AppActivity.LineShareScreen(0);
		Support.logs("AppActivity");
		Intent share = Support.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(LineLoginApi.LINE_PACKAGE, share.getPackage());
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared Uri opens through the content resolver and decodes as a bitmap.
		try (InputStream in = activity.getContentResolver().openInputStream(image)) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
		// The capture is also written to shareScreen.png in the app's files directory.
		assertTrue(new java.io.File(activity.getFilesDir(), "shareScreen.png").length() > 0);
	}

	@Test
	public void backKeyAsksBeforeExit() {
		AppActivity activity = launch().get();
		// Back is consumed by the activity and shows a confirmation dialog instead of leaving.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());

		// Cancel closes the dialog without finishing the activity or killing the process.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Support.logs("Session");
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertFalse(Support.logs("Session").contains("onKillProcess"));

		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A second back press shows the same dialog instance again.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		SecurityManager before = System.getSecurityManager();
		// Refusing exit turns System.exit into an exception, so the test JVM survives.
		// checkPermission is overridden empty so that other checks, including installing this
		// manager, still pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Confirm logs onKillProcess to Session and then calls System.exit(0); the order is
			// proven by the log line checked after the exception.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Support.logs("Session");
			throw new AssertionError("confirm did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so that later tests can exit normally.
			System.setSecurityManager(before);
		}
		assertTrue(Support.logs("Session").contains("onKillProcess"));
	}

	@Test
	public void nativeVersionAndWeChatPresence() throws Exception {
		launch();
		// Compared against a fixed constant.
		assertEquals(0x00010001, AppActivity.getNativeVersion());
		assertFalse(AppActivity.getWXAppInstalled());
		// A com.tencent.mm package without WeChat's signature does not count as installed.
		Support.install("com.tencent.mm", null);
		assertFalse(AppActivity.getWXAppInstalled());
		Support.installWeChat();
		assertTrue(AppActivity.getWXAppInstalled());
	}
}
