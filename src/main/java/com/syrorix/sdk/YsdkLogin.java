/*
 * Login picker with two image buttons, found by resource name through AppConfig.resourceId, that
 * start a YSDK login for the WX or QQ platform and then close the screen. The WX button acts only
 * when getPlatform finds no stored login; the QQ button acts on every click. Back is swallowed, so
 * the screen can be left only through a button.
 */
package com.syrorix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.oasissdk.config.AppConfig;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;

public class YsdkLogin extends Activity implements View.OnClickListener{

    private ImageButton weixinbt;
    private ImageButton qqbt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int id = AppConfig.resourceId(this,"ysdklogin","layout");

        setContentView(id);
        initView();
    }

    /**
     * Must run after setContentView, since the lookups search the inflated layout; an id missing
     * from it gives null, and setOnClickListener then throws.
     */
    private  void  initView(){
        weixinbt = findViewById(AppConfig.resourceId(YsdkLogin.this,"weixin_login","id"));
        qqbt = findViewById(AppConfig.resourceId(YsdkLogin.this,"qq_login","id"));
        weixinbt.setOnClickListener(this);
        qqbt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ePlatform platform = getPlatform();
        // The id is resolved by name again on each click and compared with the clicked view's id.
        if (view.getId() == AppConfig.resourceId(YsdkLogin.this,"weixin_login","id")){
             // When a login record exists (any platform other than None), a WX click does nothing
             // and the screen stays open.
             if (ePlatform.None == platform){
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                YSDKApi.login(ePlatform.WX);
                                finish();
                            }
                        }
                );
            }
        }
        else  if (view.getId() == AppConfig.resourceId(YsdkLogin.this,"qq_login","id")){
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            YSDKApi.login(ePlatform.QQ);
                            finish();
                        }
                    }
            );
        }
    }

    public ePlatform getPlatform() {
        UserLoginRet ret = new UserLoginRet();
        YSDKApi.getLoginRecord(ret);
        // A flag of 0 maps the stored platform value to the enum; any other flag yields None.
        if (ret.flag == 0) {
            return ePlatform.getEnum(ret.platform);
        } else {
            return ePlatform.None;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Returning true consumes Back, so it neither finishes the activity nor reaches the
            // default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
