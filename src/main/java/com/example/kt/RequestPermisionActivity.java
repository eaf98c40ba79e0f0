/*
 * Gates entry to MainActivity behind two runtime permissions, checked in sequence: phone state
 * first, then external storage. onCreate and onRestart start CheckPhoneState. Once it sees that
 * grant it calls CheckStorage, which calls GotoUnity to start MainActivity and finish this screen.
 * While a permission is missing, a Timer re-issues the system request and re-reads the grant on
 * its own thread. onStop cancels both timers, and onRequestPermissionsResult cancels one on denial
 * and offers a dialog that leads to a settings screen. Below API 23 both checks are skipped, since
 * permissions there are granted at install time.
 */
package com.example.kt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class RequestPermisionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

	/**
	 * Passed with both the phone-state and the storage requests, so onRequestPermissionsResult
	 * tells them apart by permission name, not by this code.
	 */
	private static final int REQUEST_READ_PHONE_STATE = 1;
	private static Activity mActivity = null;
	/**
	 * Set to this in onCreate; GotoPermissionSettings reaches the package manager and
	 * startActivity through it.
	 */
	private RequestPermisionActivity context;
	/**
	 * Each timer stays null until its permission is found missing, hence the null checks in
	 * onStop.
	 */
	Timer mTimer_CheckStorage ;
	Timer mTimer_CheckPhoneState ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set; no layout is set here, so the
		// screen only hosts the permission prompts.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		CheckPhoneState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the settings or another app: checks again from the start, as onStop stopped asking.
		CheckPhoneState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled Timer ends its thread and cannot take new tasks, which is why each check
		// method builds a new one.
		if (mTimer_CheckPhoneState != null) {
			mTimer_CheckPhoneState.cancel();
		}
		if (mTimer_CheckStorage != null) {
			mTimer_CheckStorage.cancel();
		}
	}
	
	/**
	 * First step of the chain: on API 23 and up it goes straight to CheckStorage if phone state is
	 * already granted, otherwise it polls; below 23 it goes directly to MainActivity.
	 */
	private void CheckPhoneState(){
		Log.i("cytx","check android.permission.READ_PHONE_STATE");
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				Log.i("cytx","未授\ufffd?,去授\ufffd? android.permission.READ_PHONE_STATE");
				mTimer_CheckPhoneState = new Timer();
				// 每100ms请求并检查一次，直到授权
				TimerTask task = new TimerTask() {
					// Runs on the timer's background thread, not the UI thread; each tick asks
					// again, then reads the current state, so a grant is noticed within about 100
					// ms.
					public void run() {
						Log.i("cytx","check request permission result every 1s android.permission.READ_PHONE_STATE");
					    //\\判断是否已经允许了该权限
						ActivityCompat.requestPermissions(RequestPermisionActivity.this,
					            new String[]{Manifest.permission.READ_PHONE_STATE},
					            REQUEST_READ_PHONE_STATE);
						int permissionCheck_Loop = ContextCompat.checkSelfPermission(RequestPermisionActivity.this,
									  Manifest.permission.READ_PHONE_STATE);
							if (permissionCheck_Loop == PackageManager.PERMISSION_GRANTED) {
							  Log.i("cytx","request permission PERMISSION_GRANTED----------------------------------------------- android.permission.READ_PHONE_STATE");	
							  // Cancelling inside run stops later ticks; the current tick still
							  // goes on into CheckStorage on the timer thread.
							  mTimer_CheckPhoneState.cancel();
							  CheckStorage();
							}else{
							  Log.i("cytx","request permission PERMISSION not GRANTED android.permission.READ_PHONE_STATE");
							}
					}
				};
				// Delay 0 with period 100 ms: the first request and check happen at once, then
				// repeat.
				mTimer_CheckPhoneState.schedule(task, 0, 100);
			}
			else{
				Log.i("cytx","已授\ufffd?...android.permission.READ_PHONE_STATE");
				CheckStorage();
			}
	    	
	    }else{
		    Log.d("cytx","版本<=8.0");
			GotoUnity();
	    }
	}
	
	/**
	 * Second step, the same pattern as CheckPhoneState but for the storage permission; its success
	 * path ends in GotoUnity.
	 */
	private void CheckStorage(){
		Log.i("cytx","check android.permission.WRITE_EXTERNAL_STORAGE");
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				Log.i("cytx","未授\ufffd?,去授\ufffd? android.permission.WRITE_EXTERNAL_STORAGE");
				mTimer_CheckStorage = new Timer();
				// 每100ms请求并检查一次，直到授权
				TimerTask task = new TimerTask() {
					public void run() {
						Log.i("cytx","check request permission result every 1s android.permission.WRITE_EXTERNAL_STORAGE");
					    //\\判断是否已经允许了该权限
						ActivityCompat.requestPermissions(RequestPermisionActivity.this,
					            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					            REQUEST_READ_PHONE_STATE);
						int permissionCheck_Loop = ContextCompat.checkSelfPermission(RequestPermisionActivity.this,
								  Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (permissionCheck_Loop == PackageManager.PERMISSION_GRANTED) {
							  Log.i("cytx","request permission PERMISSION_GRANTED----------------------------------------------- android.permission.WRITE_EXTERNAL_STORAGE");	
							  // Stops polling before leaving for MainActivity, so no further
							  // request fires after the hand-off.
							  mTimer_CheckStorage.cancel();
								GotoUnity();
							}else{
							  Log.i("cytx","request permission PERMISSION not GRANTED android.permission.WRITE_EXTERNAL_STORAGE");
							}
					}
				};
				mTimer_CheckStorage.schedule(task, 0, 100);
			}
			else{
				Log.i("cytx","已授\ufffd?...android.permission.WRITE_EXTERNAL_STORAGE");
				GotoUnity();
			}
	    	
	    }else{
		    Log.d("cytx","版本<=8.0");
			GotoUnity();
	    }
	}
	
	// 显示异常
		private void ShowError(String permissionName) {
			// The dialog's single button only opens a settings screen; the permission chain
			// restarts through onRestart when the user comes back.
			AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
			normalDialog.setTitle("权限申请");
			normalDialog.setMessage("请在设置中开\ufffd?" + permissionName + ",以正常游戏\ufffd??");
			normalDialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					GotoPermissionSettings();
				}
			});

			normalDialog.show();
		}
		
	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results are read only when both arrays line up, pairing each permission with the result
		// at the same index.
		if (permissions.length == grantResults.length) {
			for (int i = 0; i < grantResults.length; i++) {
				Log.d("cytx","onRequestPermissionsResult requestCode:" + requestCode + " permissions:"
						+ permissions[i] + " grantResults:" + grantResults[i]);
				// A denial stops the matching timer so it stops re-prompting, then asks the user to
				// enable the permission in settings.
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					// For example, READ_PHONE_STATE with PERMISSION_DENIED cancels
					// mTimer_CheckPhoneState and shows the dialog naming the device-information
					// permission.
					if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)){
						mTimer_CheckPhoneState.cancel();
						ShowError("设备信息权限");
					}
					if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						mTimer_CheckStorage.cancel();
						ShowError("存储空间权限");
					}
				}
			}
		}
	}
		
	/**
	 * Tries launch targets in order, each fallback used when the previous one is missing or
	 * throws: two package launch intents, then three explicit activity intents, and last the
	 * platform app-details screen for this package. The outer catch only prints the stack trace,
	 * so if every target fails nothing opens.
	 */
	private void GotoPermissionSettings() {
		try {

			// getLaunchIntentForPackage returns null when that package is not installed, which
			// moves on to the next candidate.
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage("com.iqoo.secure");
			if (intent != null) {
				context.startActivity(intent);
			} else {

				intent = context.getPackageManager().getLaunchIntentForPackage(
						"com.oppo.safe");
				if (intent != null) {
					// 跳oppo的管家
					context.startActivity(intent);
				} else {
					// 小米\uff1a
					Intent localIntent = new Intent(
							"miui.intent.action.APP_PERM_EDITOR");
					ComponentName componentName = new ComponentName(
							"com.miui.securitycenter",
							"com.miui.permcenter.permissions.AppPermissionsEditorActivity");
					localIntent.setComponent(componentName);
					localIntent.putExtra("extra_pkgname",
							context.getPackageName());
					// An explicit intent whose component does not exist throws
					// ActivityNotFoundException; that exception is what drives each nested
					// fallback.
					try {
						context.startActivity(localIntent);
					} catch (Exception e) {
						// 魅族：
						Intent meizuIntent = new Intent(
								"com.meizu.safe.security.SHOW_APPSEC");
						meizuIntent.addCategory(Intent.CATEGORY_DEFAULT);
						meizuIntent.putExtra("packageName",
								context.getPackageName());
						try {
							context.startActivity(meizuIntent);
						} catch (Exception e1) {
							// 华为\uff1a
							Intent huaweiIntent = new Intent();
							huaweiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ComponentName com = new ComponentName(
									"com.huawei.systemmanager",
									"com.huawei.permissionmanager.ui.MainActivity");
							huaweiIntent.setComponent(com);
							try {
								context.startActivity(huaweiIntent);
							} catch (Exception e2) {
								Intent intent1 = new Intent();
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// On API 9 and up it opens the standard app-details screen through
								// a package URI built from this app's name, while API 8 and below
								// name the settings component directly. The two conditions
								// together cover every API level.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

									intent1.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

									intent1.setData(Uri.fromParts("package",
											context.getPackageName(), null));
								} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {

									intent1.setAction(Intent.ACTION_VIEW);

									intent1.setClassName(
											"com.android.settings",
											"com.android.settings.InstalledAppDetails");
									intent1.putExtra(
											"com.android.settings.ApplicationPkgName",
											context.getPackageName());
								}
								// If this last start also throws, the outer catch prints the stack
								// trace and the user stays on the dialog's screen.
								context.startActivity(intent1);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts MainActivity and finishes so that Back from MainActivity does not return here. It is
	 * reached from both check methods, and in the polling case it runs on the timer thread.
	 */
	private void GotoUnity(){
		Intent it = new Intent();
		it.setClass(this, MainActivity.class);
		startActivity(it);
		finish();
	}
}
