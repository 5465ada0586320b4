/*
 * Builds its layout in code: a vertical, centred column with one button per login platform. Each
 * button calls WGPlatform.WGLogin with its platform and then finishes, so the chooser never
 * returns a result of its own. The login outcome comes through MSDK's callbacks. Back instead
 * reports a failure to the login callback held by TXMSDKWrapper before the activity closes.
 */
package com.elravik.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;

/**
 * Shown when MSDK has no local login and a WeChat app id is set: the player picks QQ or WeChat,
 * that login starts and the chooser closes. Left with Back, the login is reported cancelled.
 */
public class LoginChangeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(loginButton("QQ登录", EPlatform.ePlatform_QQ));
        layout.addView(loginButton("微信登录", EPlatform.ePlatform_Weixin));
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        // Reports through the login callback TXMSDKWrapper holds, with code 6 and a cancel
        // message. This happens before the default Back handling closes the activity.
        TXMSDKWrapper.getInstance().getLoginCallback().onFailed(6, "login canceled");
        super.onBackPressed();
    }

    /**
     * The platform is final so the click listener can capture it.
     */
    private Button loginButton(String text, final EPlatform platform) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WGPlatform.WGLogin(platform);
                // Finishing right after starting the login removes the chooser from the back
                // stack.
                finish();
            }
        });
        return button;
    }
}
