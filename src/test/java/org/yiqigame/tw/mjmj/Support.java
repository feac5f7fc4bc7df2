package org.yiqigame.tw.mjmj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the script's side of the bridge and the other apps on the device. */
final class Support {

	/** Runs what is due on the main (and GL) thread, then returns the log lines under tag. */
	static List<String> logs(String tag) {
		// Every call idles again, so calling it is also how tests flush pending work.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** The lines the script was told. */
	static List<String> script() {
		// The script's lines are what evalString logs under its tag.
		return logs(Cocos2dxJavascriptJavaBridge.TAG);
	}

	/** Waits up to ten seconds for a log line under tag that starts with prefix. */
	static String await(String tag, String prefix) throws InterruptedException {
		// 500 polls of 20 ms make about ten seconds. logs() idles on each poll, so main-thread
		// work keeps moving.
		for (int i = 0; i < 500; i++) {
			for (String line : logs(tag)) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no '" + prefix + "' under " + tag + " in " + logs(tag));
	}

	/** Installs a package, with an activity that takes SEND intents of mimeType when one is given. */
	static PackageInfo install(String packageName, String sendMimeType) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// No signatures are set, so the WeChat SDK will not accept this package as WeChat. Use
		// installWeChat for that.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		if (sendMimeType != null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addDataType(sendMimeType);
			ComponentName activity = new ComponentName(packageName, packageName + ".ShareActivity");
			// The activity and filter let the share chooser find a SEND target for this package.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
		}
		return info;
	}

	/** Installs WeChat signed with the certificate that the WeChat SDK checks. */
	static void installWeChat() throws Exception {
		// Reads the signature the SDK expects, so that the install passes its check.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The next activity the app started. */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The request that the WeChat SDK sent to WeChat in the next activity the app started. */
	static SendMessageToWX.Req sentToWeChat() {
		Intent intent = nextStarted();
		// Fails at once if the next started activity is not WeChat.
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.fromBundle(intent.getExtras());
		return req;
	}
}
