/*
 * This is the single CocosInterface object that every SDK part calls back into. initialize builds
 * the parts in order and then starts and binds ValriZaService. The service's answers come back
 * through mConnection and mCallback, and service-side work is passed to the main thread through
 * mHandler. Each method that asks the service checks mService first. When the service is not bound
 * or the call throws, it falls back to a local value, such as the GUID helpers, the device clock
 * or the SIM state. The caller must run initialize before anything else, because most fields stay
 * null until then.
 */
package com.valriza;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.RemoteException;
import android.text.TextUtils;

import com.valriza.event.EventConstants;
import com.valriza.event.EventHandler;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginEntry;
import com.valriza.framework.CocosPluginManager;
import com.valriza.gui.SkinManager;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentSdkType;
import com.valriza.util.ChannelsParser;
import com.valriza.util.SmsUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The SDK's core: the one CocosInterface its parts call. initialize joins the parts (item map,
 * module switches, plugins, skin, events, crash handler, SMS, telephony) and binds
 * ValriZaService; the caller's ValriZaCallback hears onInitFinished once the service answered.
 */
public class ValriZaApi implements CocosInterface {

    /**
     * Eagerly created single instance; the constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static ValriZaApi sInstance = new ValriZaApi();

    /**
     * Bound to the main looper, so everything posted through postMessage, postIdle and
     * onInitPaymentSdk runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private ValriZaCallback mInitCallback;
    private ConfigXmlParser parser;
    private boolean testMode;
    private IAppInfo mAppInfo;
    private CocosPluginManager pluginManager;
    private PaymentManager paymentManager;
    private LogCollector logCollector;
    private TelephonyUtility telephonyUtility;
    private SmsUtil smsUtil;
    private ExecutorService threadPool;
    /**
     * Only one plugin receives activity results at a time; the last plugin to call
     * startActivityForResult or setActivityResultCallback wins.
     */
    private CocosPlugin activityResultCallback;
    /**
     * Null before the service connects and again after it disconnects; every use checks it first.
     */
    private IValriZaService mService;
    /**
     * Set by initialize and read by endActivity to report how long the session lasted.
     */
    private long enterTime;

    /**
     * Called by the service through the binder, so these methods may run off the main thread.
     */
    private final ICallback.Stub mCallback = new ICallback.Stub() {

        @Override
        public void onPostAuth() throws RemoteException {
            postDeviceInfo(NetConstants.COMMAND_POST_UID);
        }

        @Override
        public void onPostFirstActive() throws RemoteException {
            postDeviceInfo(NetConstants.COMMAND_POST_FIRST_ACTIVE);
        }

        @Override
        public void onInitPaymentSdk() throws RemoteException {
            // the service synced the SDK type: start the plugin of that type
            postMessage(new Runnable() {

                @Override
                public void run() {
                    // getPaymentSdkType picks the test-mode override, the service's type or a
                    // default plugin, in that order.
                    int type = getPaymentSdkType();
                    if (testMode) {
                        LogTag.debug("onInitPaymentSdk(): sdkType=%d", type);
                    }
                    // Plugins start only when an entry is registered for the chosen type; a type
                    // of -1 or an unknown type is skipped silently.
                    if (pluginManager.getEntry(type) != null) {
                        try {
                            pluginManager.startupPlugins(type);
                            exec(type, Config.ACTION_INIT_SDK, null, new JSONObject());
                        } catch (Exception e) {
                            LogTag.verbose("init sdk error: " + e);
                        }
                    }
                }
            }, false, 0);
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface can return null, in which case registration is skipped but
            // initialization still finishes.
            mService = IValriZaService.Stub.asInterface(binder);
            if (mService != null) {
                try {
                    mService.registerCallback(mCallback, mAppInfo);
                    mService.setCkSdkVersion(Config.SDK_VERSION);
                } catch (Exception e) {
                    LogTag.verbose("registerCallback error: " + e);
                }
            }
            // Runs even when registerCallback threw, so the caller is told that initialization
            // finished whenever the service connects.
            initFinished();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls see null and use their local fallbacks until the service connects again.
            mService = null;
        }
    };

    private ValriZaApi() {
    }

    public static ValriZaApi getInstance() {
        return sInstance;
    }

    /**
     * Starts the SDK for the activity. The parts that need no service run at once; the callback
     * hears onInitFinished when the service is bound, or at once when it cannot be bound.
     */
    public void initialize(Activity activity, ValriZaCallback callback) {
        mActivity = activity;
        mInitCallback = callback;
        if (callback != null) {
            // onInitStart is called before any setup work, so the caller hears it even if a later
            // step throws.
            callback.onInitStart();
        }
        enterTime = System.currentTimeMillis();
        try {
            // When the config asset cannot be opened, the parser is built without the stream, and
            // test mode and pay_type come from that parser instead.
            parser = new ConfigXmlParser(activity, activity.getAssets().open(ConfigXmlParser.FILENAME));
        } catch (Exception e) {
            parser = new ConfigXmlParser(activity);
        }
        // parseBoolean returns false for null or for anything other than "true" in any case, so
        // test mode stays off unless it is set explicitly.
        testMode = Boolean.parseBoolean(parser.getTestMode());
        if (testMode) {
            LogTag.info("********************** ValriZa is on TEST MODE **********************");
        }
        HttpClient.make(activity);
        // Must run before createAppInfo, which reads the app id, name, version and channel from
        // ItemMapping.
        ItemMapping.parse(activity);
        mAppInfo = createAppInfo(activity);
        ModuleSwitch.getInstance().loadCfg(this);
        CocosCrashHandler.getInstance().init(this);
        telephonyUtility = new TelephonyUtility(activity);
        // telephonyUtility must exist before getOperator, isPhoneNumberExisted or inServiceState
        // is called, or they throw.
        telephonyUtility.registerListener();
        smsUtil = new SmsUtil(activity);
        smsUtil.registerSmsReceiver();
        pluginManager = new CocosPluginManager(this);
        pluginManager.init(false);
        paymentManager = new PaymentManager(this);
        logCollector = new LogCollector(this);
        SkinManager.getInstance().reloadSkin(this);
        EventHandler.getInstance().initialize(this);
        List<String> events = new ArrayList<String>();
        events.add(EventConstants.EVENT_ID_CUSTOM_THEME);
        EventHandler.getInstance().requestEvents(events, paymentManager);

        // mAppInfo is already built at this point, and onServiceConnected sends it to the service
        // with registerCallback.
        boolean bound = false;
        try {
            Intent intent = new Intent(IValriZaService.class.getName());
            intent.setComponent(new ComponentName(activity.getPackageName(), ValriZaService.class.getName()));
            // The service is started and then bound through the application context, so the
            // binding does not belong to this activity.
            activity.startService(intent);
            bound = activity.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            LogTag.verbose("bindService error: " + e);
        }
        // When binding fails or throws, no connection callback will come, so onInitFinished is
        // sent at once instead.
        if (!bound) {
            initFinished();
        }
    }

    private void initFinished() {
        LogTag.info("ValriZa init finished: " + mAppInfo);
        if (mInitCallback != null) {
            mInitCallback.onInitFinished();
        }
    }

    private IAppInfo createAppInfo(Context context) {
        IAppInfo info = new IAppInfo();
        info.setAppId(ItemMapping.getAppID());
        info.setAppName(ItemMapping.getAppName());
        info.setAppVersion(ItemMapping.getAppVersion());
        info.setAppChannel(ItemMapping.getChannelID());
        info.setPackage(context.getPackageName());
        // The province is only set when the SIM reports a non-empty code.
        String province = new SimInfo(context).getProvinceCode();
        if (!TextUtils.isEmpty(province)) {
            info.setProvince(province);
        }
        return info;
    }

    private void postDeviceInfo(int type) {
        try {
            // Skipped without any error when the service is not bound or initialize has not run
            // yet.
            if (mService != null && logCollector != null) {
                mService.postLog(type, logCollector.getBody().toString());
            }
        } catch (Exception e) {
            LogTag.verbose("postDeviceInfo error: " + e);
        }
    }

    /**
     * Gives the result to the plugin that asked for it through startActivityForResult or do_payment.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void postSdkSwitchResult(String sr) {
        try {
            if (mService != null) {
                mService.postSdkSwitch(sr);
            }
        } catch (Exception e) {
            LogTag.verbose("postSdkSwitch error: " + e);
        }
    }

    /**
     * Read as ValriZaActivity reads it: the first field of the first line of the "filter" asset,
     * -1 when missing or not a number.
     */
    public int getReportSdkType() {
        // Example: a first line of "3|x" gives 3; "abc" throws NumberFormatException, which is
        // caught, leaving -1.
        int type = -1;
        InputStream is = null;
        try {
            is = mActivity.getAssets().open("filter");
            String s = new BufferedReader(new InputStreamReader(is)).readLine();
            if (!TextUtils.isEmpty(s)) {
                type = Integer.parseInt(s.split("\\|")[0]);
            }
        } catch (Exception e) {
        } finally {
            try {
                // If the asset failed to open, is is still null and close throws; the inner catch
                // swallows that.
                is.close();
            } catch (Exception e) {}
        }
        return type;
    }

    /**
     * The app is filed for one SDK when the filter asset names a type a plugin is registered for.
     */
    public boolean isReporting() {
        // Example: a filter type of 3 counts only when pluginManager has an entry for type 3; -1
        // never matches an entry.
        return pluginManager != null && pluginManager.getEntry(getReportSdkType()) != null;
    }

    /**
     * The default mccmnc for the app's channel from ch_restrict.xml, or null when the channel has
     * no restriction for this mccmnc.
     */
    public String getRestrictMccmnc(String mccmnc) {
        try {
            // The asset is opened and parsed again on every call.
            ChannelsParser cp = new ChannelsParser(mActivity,
                    mActivity.getAssets().open(Config.CHANNEL_RESTRICT_CONFIG));
            return cp.getDefaultMccmnc(mAppInfo.getAppChannel(), mccmnc);
        } catch (Exception e) {
            LogTag.verbose("getRestrictMccmnc error: " + e);
        }
        return null;
    }

    /**
     * The default plugin registered for the mccmnc, -1 when none is.
     */
    public int getDefaultPaymentSdk(String mccmnc) {
        if (pluginManager != null && !TextUtils.isEmpty(mccmnc)) {
            for (CocosPluginEntry entry : pluginManager.getEntries().values()) {
                // Matching is a substring test on the entry's mccmnc string, so "46002" matches an
                // entry whose value contains that code; the first match in values() order wins.
                if (entry.isDefault && entry.mccmnc != null && entry.mccmnc.contains(mccmnc)) {
                    return entry.type;
                }
            }
        }
        return PaymentSdkType.INVALID;
    }

    /**
     * The first plugin registered as default, -1 when none is.
     */
    public int getDefaultPaymentSdk() {
        if (pluginManager != null) {
            for (CocosPluginEntry entry : pluginManager.getEntries().values()) {
                if (entry.isDefault) {
                    return entry.type;
                }
            }
        }
        return PaymentSdkType.INVALID;
    }

    public String getUidGenTime() {
        try {
            if (mService != null) {
                return mService.getUidGenTime();
            }
        } catch (Exception e) {
            LogTag.verbose("getUidGenTime error: " + e);
        }
        // Falls back to the locally generated time when the service is missing or the call throws.
        return GUID.getUidTime(mActivity);
    }

    @Override
    public void setActivityResultCallback(CocosPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CocosPlugin command, Intent intent, int requestCode) {
        // The plugin is recorded before the activity launches, so onActivityResult has a target
        // for this request.
        setActivityResultCallback(command);
        mActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public String getUid() {
        try {
            if (mService != null) {
                return mService.getUid();
            }
        } catch (Exception e) {
            LogTag.verbose("getUid error: " + e);
        }
        return GUID.getUid(mActivity);
    }

    @Override
    public String getOperator() {
        // Throws NullPointerException if called before initialize creates telephonyUtility.
        return telephonyUtility.getTelephonyInfo().getSimOperator();
    }

    @Override
    public LogCollector getLogCollector() {
        return logCollector;
    }

    @Override
    public TelephonyUtility getTelephonyUtility() {
        return telephonyUtility;
    }

    @Override
    public PaymentManager getPaymentManager() {
        return paymentManager;
    }

    @Override
    public CocosPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public IAppInfo getAppInfo() {
        return mAppInfo;
    }

    @Override
    public boolean inTestMode() {
        return testMode;
    }

    @Override
    public boolean isEmuPay() {
        // Only the exact string "true" turns this on; a missing switch counts as off.
        return "true".equals(ModuleSwitch.getInstance().get("emu_pay"));
    }

    @Override
    public synchronized ExecutorService getThreadPool() {
        // Created lazily once; synchronized so that concurrent first callers share one pool.
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }

    /**
     * In test mode test_config.xml's pay_type wins; else the type the service synced, else the
     * default plugin for the SIM's operator, else the default plugin.
     */
    @Override
    public int getPaymentSdkType() {
        int type = PaymentSdkType.INVALID;
        // Example: in test mode, a pay_type of " 5 " returns 5. A value that is not a number falls
        // through to the normal lookup.
        if (testMode && !TextUtils.isEmpty(parser.getPayType())) {
            try {
                return Integer.valueOf(parser.getPayType().trim());
            } catch (Exception e) {}
        }
        try {
            if (mService != null) {
                type = mService.getPaymentSdkType(mAppInfo);
            }
        } catch (Exception e) {
            LogTag.verbose("getPaymentSdkType error: " + e);
        }
        // A service that is unbound or answers -1 leads to the default plugin for the SIM
        // operator, and then to any default plugin.
        if (type == PaymentSdkType.INVALID) {
            type = getDefaultPaymentSdk(getOperator());
        }
        if (type == PaymentSdkType.INVALID) {
            type = getDefaultPaymentSdk();
        }
        return type;
    }

    @Override
    public SmsUtil getSmsUtil() {
        return smsUtil;
    }

    @Override
    public boolean isPhoneNumberExisted() {
        return !TextUtils.isEmpty(telephonyUtility.getTelephonyInfo().getPhoneNumber());
    }

    @Override
    public boolean isActiveNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                // Only mobile and Wi-Fi count; other network types, no active network and any
                // exception all give false.
                return ni.getType() == ConnectivityManager.TYPE_MOBILE
                        || ni.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public long getNetworkTS() {
        try {
            if (mService != null) {
                return mService.getNetworkTS();
            }
        } catch (Exception e) {
            LogTag.verbose("getNetworkTS error: " + e);
        }
        // Falls back to the device clock when the service cannot supply a network timestamp.
        return System.currentTimeMillis();
    }

    @Override
    public void saveSharedPreferences(String name, Map<String, String> values) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> e : values.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    @Override
    public String getSharedPreferences(String name, String key) {
        // Returns null when the key is absent.
        return mActivity.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (testMode) {
            LogTag.debug("onMessage(): id=" + id + ", data=" + data);
        }
        return null;
    }

    /**
     * Runs the runnable on the main thread after the delay.
     */
    @Override
    public void postMessage(Runnable runnable, boolean isWait, long delay) {
        // isWait is not used, so the runnable is always just posted to the main thread.
        mHandler.postDelayed(runnable, delay);
    }

    @Override
    public boolean exec(int type, String action, Object callbackId, JSONObject message) throws Exception {
        return pluginManager.exec(type, action, callbackId, message);
    }

    /**
     * Runs the runnable once the main thread's queue is idle.
     */
    @Override
    public void postIdle(final Runnable runnable) {
        // Posted first so that Looper.myQueue is the main thread's queue when the idle handler is
        // added.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

                    @Override
                    public boolean queueIdle() {
                        runnable.run();
                        // Returning false removes the idle handler, so the runnable runs only
                        // once.
                        return false;
                    }
                });
            }
        });
    }

    @Override
    public void removeMessage(Runnable runnable, boolean force) {
        // force is not used; every pending post of this runnable is removed.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void postMessage(String id, Object data) {
        pluginManager.postMessage(id, data);
    }

    /**
     * Uploads the LogCollector's info (the last payment) through the service.
     */
    @Override
    public void postLog() {
        try {
            if (mService != null) {
                // Unlike postDeviceInfo, this sends getUpLoadInfo rather than getBody.
                mService.postLog(NetConstants.COMMAND_POST_LOG, logCollector.getUpLoadInfo().toString());
            }
        } catch (Exception e) {
            LogTag.verbose("postLog error: " + e);
        }
    }

    @Override
    public boolean inServiceState() {
        try {
            if (mService != null) {
                return mService.inServiceState();
            }
        } catch (Exception e) {
            LogTag.verbose("inServiceState error: " + e);
        }
        // Without the service, the SIM's own in-service state is used.
        return telephonyUtility.getTelephonyInfo().isSimInService();
    }

    /**
     * The exit: each started plugin gets exit_game, the enter and exit times go to the service,
     * then the callback is told.
     */
    @Override
    public void endActivity(ValriZaExitCallback callback) {
        if (pluginManager != null) {
            for (CocosPluginEntry entry : pluginManager.getEntries().values()) {
                // Only entries that hold a plugin object get exit_game; one plugin's exception is
                // logged and does not stop the others.
                if (entry.plugin != null) {
                    try {
                        exec(entry.type, Config.ACTION_EXIT_GAME, null, new JSONObject());
                    } catch (Exception e) {
                        LogTag.verbose("exit_game error: " + e);
                    }
                }
            }
        }
        long exitTime = System.currentTimeMillis();
        try {
            if (mService != null) {
                // The payload is enter-exit-duration in milliseconds, e.g. 1000-4000-3000.
                mService.sendMessage(ValriZaService.REQUEST_POST_EXIT,
                        enterTime + "-" + exitTime + "-" + (exitTime - enterTime), 0);
            }
        } catch (Exception e) {
            LogTag.verbose("post exit error: " + e);
        }
        // The callback is told last, whether or not the service was reachable.
        if (callback != null) {
            callback.onExit();
        }
    }

    @Override
    public boolean isSecurityServiceRunning() {
        return false;
    }
}
