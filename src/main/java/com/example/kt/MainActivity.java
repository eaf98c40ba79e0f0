package com.example.kt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrorix.sdk.YsdkLogin;

/**
 * The game's main screen. The Unity game that runs here is a host program and not part of this
 * code; this screen only opens the login picker.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, YsdkLogin.class));
	}
}
