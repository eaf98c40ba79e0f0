package com.example.kt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.oasissdk.config.AppConfig;
import com.tencent.ysdk.api.YSDKApi;

public class SplashActivity extends Activity {

	private RequestPermisionActivity context;

	private static Activity mActivity = null;
	private final Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int id = AppConfig.resourceId(this,"splash", "layout");
		setContentView(id);

		// Only the first instance initialises YSDK. A duplicate still hands its intent to YSDK,
		// then finishes at once.
		if (mActivity == null || mActivity.equals(this)) {
			log("LogoActivity YSDK onCreate");
			YSDKApi.onCreate(this);

			YSDKApi.handleIntent(this.getIntent());

			mActivity = this;
		} else {
			log("Warning!Reduplicate game activity was detected.Activity will finish immediately.");
			YSDKApi.handleIntent(this.getIntent());
			finish();
			return;
		}

		// After 2000 ms, moves on to the permission screen and finishes so the splash is not left
		// on the back stack. Leaving the splash earlier cancels this in onDestroy.
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
				Intent it = new Intent();
				it.setClass(SplashActivity.this, RequestPermisionActivity.class);
				startActivity(it);
				finish();
			}

		}, 2000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		log("LogoActivity onNewIntent");
		super.onNewIntent(intent);
		// Intents delivered to the existing instance are also forwarded to YSDK.
		YSDKApi.handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		// A later launch in this process is a new first instance, not a duplicate.
		if (mActivity == this) {
			mActivity = null;
		}
	}

	private void log(String content) {}

}
