package com.example.kt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in Robolectric, doing the host's part that Android does on a device. It
 * starts the manifest's launcher activity, lets time pass, answers each permission prompt as a
 * user tapping Allow would, starts each activity that the app asks for and prints each screen as
 * it opens, until a screen asks for nothing more.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while (intent != null) {
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
				allow(app, activity, intent);
			} else {
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("Screen opens: " + screen.getSimpleName());
				activity = Robolectric.buildActivity(screen, intent).setup().get();
			}
			intent = null;
			for (int waited = 0; intent == null && waited < 5000; waited += 100) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		System.out.println("Waiting for the user.");
	}

	// The system's permission prompt: the user taps Allow after a moment, and the result goes back
	// to the activity.
	private static void allow(Application app, Activity activity, Intent request) throws InterruptedException {
		Thread.sleep(100);
		String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		for (String permission : permissions) {
			if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				System.out.println("Permission prompt: " + permission + " -> Allow");
			}
		}
		shadowOf(app).grantPermissions(permissions);
		Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}
}
