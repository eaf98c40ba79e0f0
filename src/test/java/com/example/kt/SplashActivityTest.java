/*
 * Robolectric tests of the splash screen. It should open fullscreen with content and pass its
 * activity and launch intent to the YSDK log. After exactly 2000 ms it should start the permission
 * gate and finish. A second splash, opened while the first is alive, is a duplicate: it hands its
 * intent to YSDK and finishes. The static mActivity field tracks the live splash and is cleared
 * before each test.
 */
package com.example.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	// Each test starts as a new process would, with no splash seen yet.
	@Before
	public void newProcess() throws Exception {
		// Without this, a splash left from an earlier test would make the new one look like a
		// duplicate.
		Field first = SplashActivity.class.getDeclaredField("mActivity");
		first.setAccessible(true);
		first.set(null, null);
	}

	@Test
	public void launchShowsSplashThenOpensPermissionGateAfter2000ms() {
		Intent launch = new Intent("launch");
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).create();
		SplashActivity splash = controller.get();

		assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNotNull(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0));
		// The log should hold exactly two messages in order: onCreate with the activity, then
		// handleIntent with the launch intent.
		assertEquals(List.of("onCreate " + splash, "handleIntent " + launch), ysdkLog());

		// At 1999 ms nothing has started; the 1 ms below reaches the 2000 ms mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(RequestPermisionActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Launched again in the same process once the first splash has closed: a new splash, not a duplicate.
		controller.destroy();
		// Once destroyed, the first splash no longer counts as alive, so the new one stays open.
		assertFalse(Robolectric.buildActivity(SplashActivity.class, launch).create().get().isFinishing());
	}

	@Test
	public void duplicateHandsItsIntentToYsdkAndFinishes() {
		ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class, new Intent("first")).setup();
		Intent again = new Intent("again");
		SplashActivity duplicate = Robolectric.buildActivity(SplashActivity.class, again).setup().get();
		Intent delivered = new Intent("delivered");
		first.newIntent(delivered);

		assertTrue(duplicate.isFinishing());
		List<String> log = ysdkLog();
		// The first two messages come from the first splash's creation and are skipped.
		assertEquals(List.of("handleIntent " + again, "handleIntent " + delivered), log.subList(2, log.size()));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// The duplicate is still expected to start one activity after 2000 ms, but exactly one:
		// the second read is null.
		assertNotNull(shadowOf(duplicate).getNextStartedActivity());
		assertNull(shadowOf(duplicate).getNextStartedActivity());
	}

	/**
	 * Gathers the messages logged under the YSDK tag, in the order they were logged.
	 */
	private static List<String> ysdkLog() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YSDK")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
