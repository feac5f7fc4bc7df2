package org.yiqigame.tw.mjmj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way Android does: the manifest's launcher intent, or a room link given as
 * -Dlink=mjmj://alaxzmj?roomId=1234, resolved to its activity and brought to resumed. Prints the log
 * and the state reached. Run: mvn -B test -Dtest=AppStart [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Sends the app's log output to stdout so the run prints it.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		String link = System.getProperty("link", "");
		// Without a link this is the manifest's launcher intent. Otherwise it is a VIEW intent
		// matched against the manifest's filters.
		Intent intent = link.isEmpty()
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
		System.out.println("start: " + intent + " -> " + target.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		// Runs what the lifecycle posted so that the printed state includes it.
		ShadowLooper.idleMainLooper();
		Activity activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("state: " + controller.get().getClass().getName() + " resumed, content "
				+ content.getChildAt(0).getClass().getName());
		// getWxRoomId consumes the room, so it is read only once, after the start.
		if (!link.isEmpty()) {
			System.out.println("state: getWxRoomId() = "
					+ activityClass.getMethod("getWxRoomId").invoke(null));
		}
	}
}
