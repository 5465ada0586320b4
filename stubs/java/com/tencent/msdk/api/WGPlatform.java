/*
 * Stand-in for Tencent MSDK's WGPlatform, the QQ / WeChat sign-in SDK. A login signs in the
 * device's account of the chosen platform: it becomes the login record that WGGetLoginRecord and
 * WGLoginWithLocalInfo return, and the registered observer is notified on the main thread.
 * Without a stored login, WGLoginWithLocalInfo notifies flag -2 (no local login). A test may set
 * what the next login reports (setNextLogin), e.g. a failure flag, and sign out (WGLogout).
 */
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import com.tencent.msdk.consts.EPlatform;

public class WGPlatform {

    private static MsdkBaseInfo sBaseInfo = new MsdkBaseInfo();
    private static WGPlatformObserver sObserver = null;
    private static LoginRet sRecord = null;
    private static LoginRet sNextLogin = null;

    public static void Initialized(Activity activity, MsdkBaseInfo baseInfo) {
        sBaseInfo = baseInfo;
    }

    public static void WGSetObserver(WGPlatformObserver observer) {
        sObserver = observer;
    }

    /** No platform app (game hall) launches the game here. */
    public static boolean wakeUpFromHall(Intent intent) {
        return false;
    }

    /** No platform app hands answers back through intents here. */
    public static boolean handleCallback(Intent intent) {
        return false;
    }

    /**
     * Signs in at once without opening QQ or WeChat, unlike MSDK, which hands off to the
     * platform's app for the user to approve.
     */
    public static void WGLogin(EPlatform platform) {
        if (sNextLogin != null) {
            notifyLogin(takeNextLogin());
            return;
        }
        LoginRet ret = new LoginRet();
        ret.flag = 0;
        ret.desc = "login success";
        ret.platform = platform.val();
        if (platform == EPlatform.ePlatform_Weixin) {
            // The open id comes from the app id, so every login of one app gets the same one, and
            // the tokens are random hex; MSDK returns the user's own.
            ret.open_id = "WX_" + sBaseInfo.wxAppId;
            ret.pf = "wechat_wx-android";
            ret.token.add(new TokenRet(3, newToken()));
        } else {
            ret.open_id = "QQ_" + sBaseInfo.qqAppId;
            ret.pf = "qq_m_qq-android";
            ret.token.add(new TokenRet(1, newToken()));
            ret.token.add(new TokenRet(2, newToken()));
        }
        ret.pf_key = newToken();
        notifyLogin(ret);
    }

    public static void WGLoginWithLocalInfo() {
        if (sNextLogin != null) {
            notifyLogin(takeNextLogin());
        } else if (sRecord != null) {
            LoginRet ret = new LoginRet();
            sRecord.copyTo(ret);
            notifyLogin(ret);
        } else {
            LoginRet ret = new LoginRet();
            ret.flag = -2;
            ret.desc = "no local login";
            notifyLogin(ret);
        }
    }

    /** Fills ret with the stored login; without one, ret keeps a failing flag. Returns its platform. */
    public static int WGGetLoginRecord(LoginRet ret) {
        if (sRecord != null) {
            sRecord.copyTo(ret);
        }
        return ret.platform;
    }

    public static void WGRefreshWXToken() {
        LoginRet ret = new LoginRet();
        if (sRecord != null && sRecord.platform == EPlatform.ePlatform_Weixin.val()) {
            sRecord.copyTo(ret);
            ret.token.clear();
            ret.token.add(new TokenRet(3, newToken()));
        } else {
            ret.desc = "no WeChat login to refresh";
        }
        notifyLogin(ret);
    }

    /**
     * onPause, onResume and onDestory do nothing here; in MSDK they pass the activity's lifecycle
     * on to the SDK.
     */
    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void onDestory(Activity activity) {
    }

    /** Test hook: the next login reports this result instead of signing in. */
    public static void setNextLogin(LoginRet ret) {
        sNextLogin = ret;
    }

    /** Test hook: forgets the stored login. */
    public static void WGLogout() {
        sRecord = null;
        sNextLogin = null;
    }

    private static LoginRet takeNextLogin() {
        LoginRet ret = sNextLogin;
        sNextLogin = null;
        return ret;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    private static void notifyLogin(final LoginRet ret) {
        if (ret.flag == 0) {
            sRecord = new LoginRet();
            ret.copyTo(sRecord);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sObserver != null) {
                    sObserver.OnLoginNotify(ret);
                }
            }
        });
    }
}
