/*
 * Robolectric tests of the permission gate. The gate should ask for phone state and then storage,
 * one prompt at a time. Once both are granted it should open MainActivity and finish, and it
 * should stop asking while it is hidden. A denial should bring up a dialog whose negative button
 * opens a settings screen. The gate's work depends on real time as well as the main looper, so the
 * helpers sleep and idle in turns. next waits for the gate's next started activity, and answer
 * plays the system's reply to a prompt.
 */
package com.example.kt;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RequestPermisionActivityTest {

	/**
	 * Permissions granted or denied through this application's shadow carry over to every gate
	 * built later in the same test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void asksPhoneStateThenStorageThenOpensMain() throws Exception {
		Activity gate = Robolectric.buildActivity(RequestPermisionActivity.class).setup().get();
		List<String> prompts = new ArrayList<>();
		Intent intent;
		// Each started intent that is a permission request gets a grant. The loop ends at the
		// first other intent, which must be the one opening MainActivity.
		while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals((intent = next(gate)).getAction())) {
			String[] asked = intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
			// A request for a permission already granted is answered but not counted as a prompt.
			if (app.checkSelfPermission(asked[0]) != PackageManager.PERMISSION_GRANTED) {
				prompts.add(asked[0]);
				// While a prompt is open, the gate asks for nothing else.
				for (int i = 0; i < 10; i++, Thread.sleep(30)) {
					assertArrayEquals(asked, shadowOf(gate).getLastRequestedPermission().requestedPermissions);
				}
			}
			answer(gate, intent, PackageManager.PERMISSION_GRANTED);
		}
		assertEquals(List.of(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE), prompts);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The gate may finish a moment after starting MainActivity, so real time passes before the
		// check.
		Thread.sleep(100);
		assertTrue(gate.isFinishing());

		// Both permissions are still granted from the run above, so this gate opens MainActivity
		// straight away.
		Activity granted = Robolectric.buildActivity(RequestPermisionActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), next(granted).getComponent().getClassName());
		assertTrue(granted.isFinishing());

		// Left with Home before the prompt is answered: the gate stops asking while it is hidden.
		shadowOf(app).denyPermissions(READ_PHONE_STATE);
		// Phone state is denied again, so this gate has a prompt pending when it is paused and
		// stopped.
		ActivityController<RequestPermisionActivity> left = Robolectric.buildActivity(RequestPermisionActivity.class).setup();
		next(left.get());
		left.pause().stop();
		// This wait lets any request already under way land before the reference is taken.
		Thread.sleep(150);
		Object lastAsked = shadowOf(left.get()).getLastRequestedPermission();
		Thread.sleep(300);
		// The same object after 300 ms means the gate made no new request while stopped.
		assertSame(lastAsked, shadowOf(left.get()).getLastRequestedPermission());
	}

	@Test
	public void denialStopsAskingAndOpensSettings() throws Exception {
		// A settings activity is registered for the app-details action with package data, so that
		// intent resolves while checkActivities is on.
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName details = new ComponentName("com.android.settings", "Details");
		packages.addActivityIfNotPresent(details);
		IntentFilter detailsFilter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		detailsFilter.addCategory(Intent.CATEGORY_DEFAULT);
		detailsFilter.addDataScheme("package");
		packages.addIntentFilterForActivity(details, detailsFilter);

		// No vendor security app: the app-details screen for this package.
		ActivityController<RequestPermisionActivity> gate = Robolectric.buildActivity(RequestPermisionActivity.class).setup();
		// For example, a denied phone-state prompt should open the app-details screen with data
		// "package:" plus this app's package name, com.example.kt.
		Intent settings = denyAndTapOk(gate.get(), READ_PHONE_STATE, "设备信息权限");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.example.kt", settings.getDataString());

		// A vendor security app installed: that app.
		ComponentName vendor = new ComponentName("com.oppo.safe", "Safe");
		// A vendor security package with a launcher activity is now installed. With it present,
		// the gate is expected to start that component instead of app details.
		packages.addActivityIfNotPresent(vendor);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(vendor, launcher);
		// Phone state enabled in the settings, then back to the game: the gate goes on to storage.
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		// The restart cycle stands in for coming back from settings. The gate should find phone
		// state granted and move on to storage.
		gate.pause().stop().restart().resume();
		assertEquals(vendor, denyAndTapOk(gate.get(), WRITE_EXTERNAL_STORAGE, "存储空间权限").getComponent());
	}

	/**
	 * Denies a single-permission request and waits 300 ms, expecting no activity to start. It then
	 * checks the dialog's title and that the message names the permission. Finally it taps the
	 * negative button and returns the intent that the tap started.
	 */
	private Intent denyAndTapOk(Activity gate, String permission, String permissionName) throws Exception {
		Intent request = next(gate);
		assertArrayEquals(new String[] {permission}, request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
		answer(gate, request, PackageManager.PERMISSION_DENIED);
		Thread.sleep(300);
		assertNull(shadowOf(gate).getNextStartedActivity());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限申请", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(permissionName));
		// With checkActivities on, starting an intent that resolves to no activity throws, so the
		// tap passes only if the settings intent resolves.
		shadowOf(app).checkActivities(true);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work posted by the click before reading the started intent.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).checkActivities(false);
		return next(gate);
	}

	// Lets the main looper and the gate's timers run until the gate starts an activity.
	private static Intent next(Activity gate) throws InterruptedException {
		// Polls for up to 3000 ms in 20 ms steps. Each step idles the looper and then sleeps, so
		// both posted and timed work can run. Returns null if nothing started.
		for (int waited = 0; waited < 3000; waited += 20, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(gate).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
		}
		return null;
	}

	// What the system does when the user answers a permission prompt, which takes the user a moment.
	private void answer(Activity gate, Intent request, int result) throws InterruptedException {
		// The 50 ms delay plays the user's pause before answering.
		Thread.sleep(50);
		String[] names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
		// Only a grant changes the permission state, so after a denial checkSelfPermission still
		// reports the permission as denied.
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(app).grantPermissions(names);
		}
		// Each requested name gets the same result, packed the way the system returns a permission
		// result.
		int[] results = new int[names.length];
		Arrays.fill(results, result);
		Intent data = new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(gate).receiveResult(request, Activity.RESULT_OK, data);
	}
}
