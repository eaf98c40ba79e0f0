// Stand-in for Tencent YSDK's YSDKApi, a sign-in service that no registry serves. It signs in to
// nothing: login only records the platform chosen, and getLoginRecord reports it.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;

public class YSDKApi {
    private static final String TAG = "YSDK";
    private static ePlatform loggedIn = ePlatform.None;

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate " + activity);
    }

    public static void handleIntent(Intent intent) {
        Log.i(TAG, "handleIntent " + intent);
    }

    public static void login(ePlatform platform) {
        Log.i(TAG, "login " + platform);
        loggedIn = platform;
    }

    public static void getLoginRecord(UserLoginRet ret) {
        ret.flag = loggedIn == ePlatform.None ? 1 : 0;
        ret.platform = loggedIn.ordinal();
    }
}
