/*
 * Connects a plugin framework to the Tencent MSDK login platform (WGPlatform) and the Unipay
 * payment plugin, sharing one lazily created instance. initSDK reads the developer keys from the
 * cpInfo table once and then sets up either login or payment, depending on whether the adapter is
 * an InterfaceUser or an InterfaceIAP. Login runs in this order: userLogin starts a local-info
 * login, the observer's OnLoginNotify sorts the result by flag, and a success posts openid and
 * openkey to a server through getAccessToken, which reports to the current ILoginCallback. Payment
 * and getExtParams read the stored MSDK login record for tokens, platform and pf values. initSDK
 * must run first, because every path uses mContext and the keys it stores.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elravik.Util.SdkHttpListener;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.RelationRet;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.tencent.unipay.request.UnipayGameRequest;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.json.JSONObject;

public class TXMSDKWrapper {

    /**
     * Created on the first getInstance call and kept for the life of the process, so the keys,
     * login state and uid below are shared by every caller.
     */
    private static TXMSDKWrapper mInstance = null;
    /**
     * Each initSDK call sets at most one of the two adapters. The login and payment callbacks cast
     * them to UserTXMSDK and IAPOnlineTXMSDK.
     */
    private InterfaceUser mUserAdapter = null;
    private InterfaceIAP mIAPAdapter = null;
    private static final String CHANNEL = "TXMSDK";
    private static final String PLUGIN_VERSION = "2.0.7_2.8.1a";
    private static final String SDK_VERSION = "2.8.1a";
    private static final String PLUGIN_ID = "131";
    private static final String LOG_TAG = "TXMSDKWrapper";
    private boolean mDebug = false;
    private Context mContext = null;

    /**
     * Set only by the outcome of the server token check in getAccessToken, or by setLogined.
     * isLogined() also requires MSDK's own login record flag to be 0.
     */
    private boolean isLogined = false;
    private boolean isInited = false;
    /**
     * Overwritten with the MSDK open_id on login notify and in payInSDK, and with the server's
     * common.uid after a successful getAccessToken.
     */
    private String sUid = "";
    private String mSQAppId = "";
    private String mSQAppKey = "";
    private String mWXAppId = "";
    private String mMsdkKey = "";
    /**
     * True only when TCMSDKChangeMoney is exactly the string "true". Passed to Unipay as
     * isCanChange.
     */
    private boolean mIsChangeMoney = false;
    /**
     * "test" in debug mode, otherwise "release". Used for the Unipay environment and as txmsdk_env
     * in order info.
     */
    private String mEnvironment = "";
    private String mZoneId = "";
    /**
     * Stays 1 unless TCMSDKRate is a non-empty value. A non-numeric value makes parseInt throw
     * NumberFormatException out of initSDK.
     */
    private int mRate = 1;
    private UnipayPlugAPI mUnipay = null;
    /**
     * Default callback that forwards both outcomes to UserTXMSDK.actionResult. userLogin replaces
     * it with the caller's listener, and OnLoginNotify always reports to whichever callback is
     * current at that moment.
     */
    private ILoginCallback mLoginCallback = new ILoginCallback(){

        @Override
        public void onFailed(int result, String info) {
            if(mUserAdapter != null){
                ((UserTXMSDK)TXMSDKWrapper.this.mUserAdapter).actionResult(result, info);
            }else{
                LogD("mUserAdapter is null.ILoginCallback onFailed call actionResult fail.");
            }
        }

        @Override
        public void onSuccessed(int result, String info) {
            if(mUserAdapter != null){
                ((UserTXMSDK)TXMSDKWrapper.this.mUserAdapter).actionResult(result, info);
            }else{
                LogD("mUserAdapter is null.ILoginCallback onSuccessed call actionResult fail.");
            }
        }};

    public static TXMSDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new TXMSDKWrapper();
        }
        return mInstance;
    }

    /**
     * Returns the current callback, which is the default forwarder until userLogin installs
     * another.
     */
    public ILoginCallback getLoginCallback(){
        return this.mLoginCallback;
    }

    /**
     * adapter picks the side to start: an InterfaceUser starts login, an InterfaceIAP starts payment.
     * Returns false only when TCMSDKAppId or TCMSDKAppKey is missing.
     */
    public boolean initSDK(Context context, Hashtable<String, String> cpInfo,Object adapter) {
        // Stored before validation because initUser casts it to Activity and initIAP builds Unipay
        // from it. A plain non-Activity Context fails at that cast in initUser.
        mContext = context;
        // On a second call initDevelopinfo returns true at once. A later initSDK with the other
        // adapter type therefore reuses the first call's keys and only sets up its own side.
        if(!this.initDevelopinfo(cpInfo)){
            isInited = false;
            return isInited;
        }else{
            isInited = true;
            if(adapter instanceof InterfaceUser){
                this.mUserAdapter = (InterfaceUser) adapter;
                this.initUser();

            }else if(adapter instanceof InterfaceIAP){
                this.mIAPAdapter = (InterfaceIAP) adapter;
                this.initIAP();
            }
            isInited = true;
            return isInited;
        }
    }

    /**
     * Returns false when TCMSDKAppId or TCMSDKAppKey is absent; only those two fields have been
     * overwritten by then. On the first successful read it fills every other setting and registers
     * the activity lifecycle callback, and later calls skip all of this.
     */
    private Boolean initDevelopinfo(Hashtable<String, String> cpInfo){
        if(this.isInited){
            return true;
        }else{
            this.mSQAppId = cpInfo.get("TCMSDKAppId");
            this.mSQAppKey = cpInfo.get("TCMSDKAppKey");
            if(this.mSQAppId == null || this.mSQAppKey == null){
                return this.isInited;
            }else{
                this.mWXAppId = cpInfo.get("TCMSDKwxAppId");
                this.mMsdkKey = cpInfo.get("TCMSDKMsdkKey");
                String isChangeMoney = cpInfo.get("TCMSDKChangeMoney");
                // Any other value, including "TRUE" or a missing key, leaves currency changing
                // off.
                if(isChangeMoney != null && isChangeMoney.equals("true")){
                    this.mIsChangeMoney = true;
                } else {
                    this.mIsChangeMoney = false;
                }
                this.mZoneId = cpInfo.get("TCMSDKZoneId");
                // A missing zone key falls back to zone "1". An empty string is kept as-is.
                if(this.mZoneId == null){
                    this.mZoneId = "1";
                }
                String strRate = cpInfo.get("TCMSDKRate");
                if(strRate != null && !strRate.isEmpty()){
                    this.mRate = Integer.parseInt(strRate);
                }
                // The debug flag controls both the environment string and Unipay logging.
                this.mDebug = PluginHelper.getDebugModeStatus();
                if (this.mDebug == true) {
                    this.mEnvironment = "test";
                }else{
                    this.mEnvironment = "release";
                }
                setActivityCallback();
                return true;
            }
        }

    }

    /**
     * Builds MsdkBaseInfo from the stored keys, with offerId reusing the QQ app id. The WeChat id
     * is set only when non-empty, so a QQ-only setup leaves it at MsdkBaseInfo's default. The
     * observer is registered right after Initialized so login results have a receiver.
     */
    private void initUser(){
        //初始化内部接口
        MsdkBaseInfo baseInfo = new MsdkBaseInfo();
        baseInfo.qqAppId=this.mSQAppId;
        baseInfo.qqAppKey=this.mSQAppKey;
        if(this.mWXAppId != null && !this.mWXAppId.isEmpty()){
            baseInfo.wxAppId=this.mWXAppId;
        }
        baseInfo.msdkKey=this.mMsdkKey;
        baseInfo.offerId = this.mSQAppId;
        WGPlatform.Initialized((Activity) mContext,baseInfo);
        setSDKUserCallback();

        // If the launch intent did not come from the game hall, handleCallback processes it so
        // that a login result carried by the starting intent still reaches the observer.
        if(WGPlatform.wakeUpFromHall(((Activity) mContext).getIntent())){
            LogD("LoginPlatform is Hall");
        }else{
            LogD("LoginPlatform is not Hall");
            WGPlatform.handleCallback(((Activity) mContext).getIntent());
        }
    }

    /**
     * Sets up Unipay with the QQ app id as offer id and the environment chosen in initDevelopinfo,
     * then starts the order notification server.
     */
    private void initIAP(){
        this.mUnipay = new UnipayPlugAPI(this.mContext);
        this.mUnipay.setOfferId(this.mSQAppId);
        this.mUnipay.setEnv(this.mEnvironment);
        this.mUnipay.setLogEnable(this.mDebug);
        OrderNotifyWrapper.getInstance().startNotifyServer(this.mContext);
    }

    /**
     * Replaces the login callback before starting, so the asynchronous result delivered through
     * OnLoginNotify goes to this listener. The WGPlatform call is posted to the main thread.
     */
    public void userLogin(ILoginCallback listener) {
        mLoginCallback = listener;
        PluginWrapper.runOnMainThread(new Runnable(){
            public void run() {
                WGPlatform.WGLoginWithLocalInfo();
            }
        });
    }

    /**
     * Sends the login info to the server and parses the JSON reply. For example,
     * {"status":"ok","common":{"uid":"u1"},"ext":"x"} sets isLogined, stores "u1" and calls
     * onSuccessed(2, "x"). Any other status calls onFailed(5, "error_no=...error=..."). A missing
     * "common" object throws, which the catch turns into onFailed(5).
     */
    public void getAccessToken(Hashtable<String, String> codeInfo,
                               final ILoginCallback listener) {
        LogD("getAccessTokenParams:" + codeInfo.toString());
        UserWrapper.getAccessToken(mContext, codeInfo,
                new SdkHttpListener() {
                    @Override
                    public void onResponse(String response) {
                        LogD("getAccessToken response:" + response);
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String status = jsonObj.optString("status");
                            if (status != null && status.equals("ok")) {
                                isLogined = true;
                                sUid = jsonObj.getJSONObject("common").optString(
                                        "uid");
                                String ext = jsonObj.optString("ext");
                                if (ext == null) {
                                    ext = "";
                                }
                                listener.onSuccessed(2, ext);
                            } else {
                                isLogined = false;
                                String errorCode = jsonObj.optString("error_no");
                                String error = jsonObj.optString("error");
                                listener.onFailed(5, "error_no=" + errorCode + "error="
                                        + error);
                            }
                        } catch (Exception e) {
                            LogE("getAccessToken response error", e);
                            isLogined = false;
                            listener.onFailed(5, "getAccessToken error");
                        }
                    }

                    @Override
                    public void onError() {
                        // A transport failure clears the login flag, just like a rejected token.
                        isLogined = false;
                        listener.onFailed(5, "getAccessToken onError");
                    }
                });
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getPluginId(){
        return PLUGIN_ID;
    }

    /**
     * Reads a fresh MSDK login record on each call rather than returning sUid.
     */
    public String getUserID() {
        LoginRet ret = new LoginRet();
        WGPlatform.WGGetLoginRecord(ret);
        return ret.open_id;
    }

    public boolean isLogined() {
        LoginRet ret = new LoginRet();
        WGPlatform.WGGetLoginRecord(ret);
        // Both the server check and MSDK's record (flag 0) must agree that the user is logged in.
        return isLogined && ret.flag == 0;
    }

    public void setLogined(boolean login) {
        isLogined = login;
    }

    public boolean isInited(){
        return this.isInited;
    }

    /**
     * The count becomes Unipay's saveValue. The method always returns true; problems are reported
     * through payResult(1, ...) instead. Without a valid login record (flag not 0) the payment is
     * not launched.
     */
    public boolean payInSDK(int count) {
        LogD("payInSDK(" + count + ") invaild");
        LoginRet ret = new LoginRet();
        WGPlatform.WGGetLoginRecord(ret);
        if (ret.flag != 0) {
            if(this.mIAPAdapter != null){
                ((IAPOnlineTXMSDK)this.mIAPAdapter).payResult(1, "get LoginRet fail");
            }else{
                LogD("mIAPAdapter is null.payInSDK call payResult fail.");
            }
            return true;
        }
        String qqPayToken = "";
        String wxAccessToken = "";
        // token types: 2 = QQ pay token, 3 = WeChat access token
        for (TokenRet tr : ret.token) {
            switch (tr.type) {
                case 2:
                    qqPayToken = tr.value;
                    break;
                case 3:
                    wxAccessToken = tr.value;
                    break;
                default:
                    break;
            }
        }
        // Refreshes sUid from the login record so the request uses the currently logged-in
        // account.
        sUid = ret.open_id;
        String userKey = "";
        String sessionId = "";
        String sessionType = "";
        String pf = ret.pf;
        String pfKey = ret.pf_key;
        // QQ pays with the pay token and the openid/kp_actoken session. WeChat pays with the
        // access token and the hy_gameid/wc_actoken session. Any other platform leaves all three
        // strings empty.
        if(ret.platform == EPlatform.ePlatform_QQ.val()){
            userKey = qqPayToken;
            sessionId = "openid";
            sessionType = "kp_actoken";
        }else if(ret.platform == EPlatform.ePlatform_Weixin.val()){
            sessionId = "hy_gameid";
            sessionType = "wc_actoken";
            userKey = wxAccessToken;
        }

        // Loads the app's own drawable named game_coin_icon and encodes it as PNG at quality 100
        // for Unipay's resData.
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier("game_coin_icon", "drawable", mContext.getPackageName()));
        ByteArrayOutputStream  baos = new  ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] gameCoinIcon = baos.toByteArray();

        try {
            UnipayGameRequest request = new UnipayGameRequest();
            request.offerId = this.mSQAppId;
            request.openId = sUid;
            request.openKey = userKey;
            request.sessionId = sessionId;
            request.sessionType = sessionType;
            request.zoneId = this.mZoneId;
            request.pf = pf;
            request.pfKey = pfKey;
            request.acctType = "common";
            request.saveValue = String.valueOf(count);
            request.isCanChange = this.mIsChangeMoney;
            request.resData = gameCoinIcon;

            // The outcome arrives asynchronously through the IAP adapter's callback. Only an
            // exception thrown while building or launching the request is reported here.
            mUnipay.LaunchPay(request,((IAPOnlineTXMSDK)mIAPAdapter).getSDKIAPCallback());
        } catch (Exception e) {
            LogE("payInSDK  error", e);
            if(this.mIAPAdapter != null){
                ((IAPOnlineTXMSDK)this.mIAPAdapter).payResult(1, "payInSDK  error");
            }else{
                LogD("mIAPAdapter is null.payInSDK call payResult fail.");
            }
        }
        return true;
    }

    public int getmRate() {
        return mRate;
    }

    public String getmEnvironment() {
        return mEnvironment;
    }

    /**
     * Maps MSDK login flags to callback results. Flags 0 and 2005 continue to the server token
     * check, and the listed failure flags report code 5, except 1001, 2002 and 2003, which report
     * code 6. Flag -2 opens a login choice and 2007 refreshes the WeChat token. Every unlisted
     * flag reports code 5.
     */
    protected void setSDKUserCallback(){
        WGPlatform.WGSetObserver(new WGPlatformObserver() {
            @Override
            public void OnLoginNotify(LoginRet ret) {
                LogD("OnLoginNotify(" + ret.desc + ")");
                String msg = ret.desc;
                switch (ret.flag) {
                    case 0:
                    case 2005:
                        sUid=ret.open_id;
                        // The token check reports to mLoginCallback, so success or failure reaches
                        // the same listener as the other branches.
                        getAccessToken(
                                getInfo(sUid, ret.getAccessToken(), ret.pf, ret.platform),
                                mLoginCallback);
                        break;

                    case -3:
                    case 1000:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                    case 1007:
                    case 2000:
                    case 2001:
                    case 2008:
                        // Code 5 is the general login failure, also used for unrecognised flags in
                        // the default branch.
                        mLoginCallback.onFailed(5, msg);
                        break;

                    case 1001:
                    case 2002:
                    case 2003:
                        // These three flags report code 6 instead of 5, letting the caller tell
                        // them apart from general failures.
                        mLoginCallback.onFailed(6, msg);
                        break;
                    case -2:
                        // no WeChat app id configured: go straight to QQ login
                        if(mWXAppId == null || mWXAppId.isEmpty()){
                            WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
                        }else{
                            // With a WeChat id configured, the user chooses the platform in
                            // LoginChangeActivity.
                            showLoginView();
                        }
                        break;
                    case 2007:
                        // No callback is reported here; the user is told nothing directly on this
                        // branch.
                        WGPlatform.WGRefreshWXToken();
                        break;
                    default:
                        mLoginCallback.onFailed(5, msg);
                        break;
                }
            }

            @Override
            public void OnWakeupNotify(WakeupRet wakeupRet) {
            }

            @Override
            public String OnCrashExtMessageNotify() {
                return null;
            }

            @Override
            public void OnRelationNotify(RelationRet relationRet) {
                // 查询的openid的关系链
            }
        });
    }

    /**
     * Forwards host activity lifecycle events to WGPlatform. It is registered once, from the first
     * successful initDevelopinfo.
     */
    protected void setActivityCallback(){
        PluginWrapper.setActivityCallback(new IActivityCallback(){
            @Override
            public void onDestroy() {
                WGPlatform.onDestory((Activity) TXMSDKWrapper.this.mContext);
            }

            @Override
            public void onNewIntent(Intent intent) {
                // Repeats the launch-intent check from initUser for intents delivered while the
                // activity is already running.
                if(WGPlatform.wakeUpFromHall(intent)){
                    LogD("LoginPlatform is Hall");
                }else{
                    LogD("LoginPlatform is not Hall");
                    WGPlatform.handleCallback(intent);
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode,
                                         Intent data) {
            }

            @Override
            public void onPause() {
                WGPlatform.onPause();
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onResume() {
                WGPlatform.onResume();
            }

            @Override
            public void onRestart() {
            }});
    }

    protected void LogE(String msg, Exception e) {
        PluginHelper.LogE(LOG_TAG, msg, e);
    }

    /**
     * Logging failures are caught and sent to LogE, so a debug message never breaks the calling
     * flow.
     */
    protected void LogD(String msg) {
        try{
            PluginHelper.LogD(LOG_TAG,msg);
        }catch (Exception e){
            LogE("LogD error",e);
        }

    }

    /**
     * Builds the request table for getAccessToken. The "type" entry is added only for QQ and
     * WeChat, and is left out for any other platform value.
     */
    private Hashtable<String, String> getInfo(String openid, String openkey,
                                              String pf, int platform) {
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("plugin_id", this.getPluginId());
        info.put("channel", CHANNEL);
        info.put("openid", openid);
        info.put("openkey", openkey);
        info.put("pf", pf);
        if(platform == EPlatform.ePlatform_QQ.val()){
            info.put("type", "ePlatform_QQ");
        }else if(platform == EPlatform.ePlatform_Weixin.val()){
            info.put("type", "ePlatform_Weixin");
        }
        return info;
    }

    /**
     * Adds the current MSDK login data to orderInfo under txmsdk_ keys. It returns false and
     * leaves the table untouched when the login record flag is not 0. Token types 1 and 3 both
     * write txmsdk_access_token, so if both are present the one later in the list wins.
     */
    public Boolean getExtParams(Hashtable<String, String> orderInfo){
        Boolean isSucess = true;
        LoginRet ret = new LoginRet();
        WGPlatform.WGGetLoginRecord(ret);
        if (ret.flag != 0){
            isSucess = false;
        }else{
            // token types: 1 = QQ access token, 2 = QQ pay token, 3 = WeChat access token
            for (TokenRet tr : ret.token) {
                switch (tr.type) {
                    case 1:
                        orderInfo.put("txmsdk_access_token", tr.value);
                        break;
                    case 2:
                        orderInfo.put("txmsdk_pay_token", tr.value);
                        break;
                    case 3:
                        orderInfo.put("txmsdk_access_token", tr.value);
                        break;
                    default:
                        break;
                }
            }
            orderInfo.put("txmsdk_openid",ret.open_id);
            orderInfo.put("txmsdk_pf", ret.pf);
            orderInfo.put("txmsdk_pfkey",ret.pf_key);
            if(ret.platform == EPlatform.ePlatform_QQ.val()){
                orderInfo.put("txmsdk_type", "ePlatform_QQ");
            }else if(ret.platform == EPlatform.ePlatform_Weixin.val()){
                orderInfo.put("txmsdk_type", "ePlatform_Weixin");
            }
            // Zone and environment come from the init settings, not from the login record.
            orderInfo.put("txmsdk_zoneid", this.mZoneId);
            orderInfo.put("txmsdk_env", this.getmEnvironment());
        }

        return isSucess;
    }

    /**
     * Starts LoginChangeActivity with mContext. Because the intent gets no extra flags, mContext
     * is expected to be an Activity, as initUser already requires.
     */
    private void showLoginView(){
        Intent intent = new Intent();
        // 指定intent要启动的类
        intent.setClass(this.mContext, LoginChangeActivity.class);
        // 启动一个新的Activity
        this.mContext.startActivity(intent);
    }
}
