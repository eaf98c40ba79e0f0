/*
 * Robolectric checks of the login flow: the main screen starts the login picker at once, and the
 * picker logs in through YSDKApi. The platform that YSDKApi records is static, so a login from the
 * first picker is still there for the second picker in the same test.
 */
package com.example.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.oasissdk.config.AppConfig;
import com.syrorix.sdk.YsdkLogin;
import com.tencent.ysdk.framework.common.ePlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void mainScreenOpensLoginPicker() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(YsdkLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickerLogsInWithWeChatOnlyWithoutRecordAndWithQQ() {
		YsdkLogin picker = Robolectric.buildActivity(YsdkLogin.class).setup().get();
		assertEquals(ePlatform.None, picker.getPlatform());
		tap(picker, "weixin_login");
		assertEquals(ePlatform.WX, picker.getPlatform());
		assertTrue(picker.isFinishing());

		// This second picker sees the WX login left by the first one, so the WeChat tap is
		// expected to leave it open.
		picker = Robolectric.buildActivity(YsdkLogin.class).setup().get();
		tap(picker, "weixin_login");
		assertFalse(picker.isFinishing());
		// Back must be consumed, returning true, without finishing the picker.
		assertTrue(picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(picker.isFinishing());

		tap(picker, "qq_login");
		assertEquals(ePlatform.QQ, picker.getPlatform());
		assertTrue(picker.isFinishing());
	}

	/**
	 * Buttons are found by their id name, so a renamed id resolves to 0.
	 */
	private static void tap(YsdkLogin picker, String button) {
		picker.findViewById(AppConfig.resourceId(picker, button, "id")).performClick();
	}
}
