/*
 * Runs a background Android service that client apps bind to through IValriZaService to register
 * callbacks and app details. It keeps those details in an encrypted app_info table and syncs
 * payment SDK settings with a server. It also uploads logs, device info, pay-type changes and exit
 * events. Binder calls, alarms, network and SIM events all become messages on one worker
 * HandlerThread, so the handler's work runs in order on one thread. An RTC_WAKEUP alarm re-arms
 * itself after every firing using the stored switch interval. Failed uploads are written to files
 * under log/ and retried later with a backoff counter.
 */
package com.valriza;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.valriza.db.DBHelper;
import com.valriza.payment.PaymentSdkType;
import com.valriza.util.FileUtil;
import com.valriza.util.PBAESUtils;
import com.valriza.util.TimeSync;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ValriZaService extends Service {
	// data flow
	private static final int REQUEST_CONNECTIVITY_CHANGED = 0;
	/**
	 * These are the what codes handled by WorkThreadHanlder. Clients can post any of them through
	 * sendMessage, so each value must stay distinct from the others.
	 */
	private static final int REQUEST_INIT_PAYMENT_SDK = 4;
	private static final int REQUEST_POST_AUTH = 5;
	private static final int REQUEST_POST_FIRST_ACTIVE = 7;
	private static final int REQUEST_POST_SDK_SWITCH = 9;
	private static final int REQUEST_POST_LOG = 10;
	private static final int REQUEST_POST_OFFLINE_LOG = 11;
	private static final int REQUEST_POST_OFFLINE_LOG_DATA = 12;
	private static final int REQUEST_SIM_IN_SERVICE = 13;

	/**
	 * Codes in the 100 range carry an object payload: an IAppInfo for the SDK update, or a
	 * "1-old-new" result string for the pay-type report.
	 */
	private static final int REQUEST_UPDATE_SDK_INFO = 100;
	private static final int REQUEST_SYNC_SDK_INFO = 101;
	public static final int REQUEST_POST_PAY_TYPE = 102;

	private static final int REQUEST_GET_CUSTOM_THEME = 14;

	/**
	 * Clients send these two codes through sendMessage with a String payload. REQUEST_POST_EXIT
	 * expects "enter-exit-interval".
	 */
	public static final int REQUEST_POST_PAY_TYPE_FIRST = 103;
	public static final int REQUEST_POST_EXIT = 105;

	// other
	private static final int REQUEST_SET_SWITCH_INTERVAL = 1000;

	/**
	 * This is the extra key that onStartCommand reads. Its int value becomes the worker message's
	 * what code.
	 */
	public static final String COMMAND = "command";
	/**
	 * A negative code that matches no switch case. The handler checks it on its own, clears
	 * isLocked and stops the service.
	 */
	public static final int COMMAND_KILL_SERVICE = -1;

	/**
	 * When a client process dies, its binder's entry is dropped from mCallbackMap, so the map
	 * holds entries only for callbacks that are still live.
	 */
	private final RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>() {
		@Override
		public void onCallbackDied(ICallback cb) {
			mCallbackMap.remove(cb.asBinder());
		}
	};

	/**
	 * The map is keyed by IBinder rather than ICallback, because the same remote callback can come
	 * through as different proxy objects. Binder threads write to it and the worker thread reads
	 * it, hence the synchronized wrapper.
	 */
	private final Map<IBinder, IAppInfo> mCallbackMap = Collections.synchronizedMap(new HashMap<IBinder, IAppInfo>());

	/**
	 * Holds the app info from the most recent setAppInfo call. The pay-type, exit and
	 * switch-interval code read it.
	 */
	private IAppInfo mAppInfo;
	private PowerManager.WakeLock wakeLock;
	// test mode
	private ConfigXmlParser parser;
	/**
	 * Set from test_config.xml. It enables verbose logging and lets that config override the
	 * switch interval.
	 */
	private boolean testMode;
	// file
	private FileUtil mFileUtil;
	private Context mContext;
	// sdk configure
	private SdkVerXmlParser mSdkVerXmlParser;
	private ActivityManager mActivityManager;
	private SimInfo mSimInfo;
	/**
	 * Every message posted by postMessage runs on this one background thread, in order.
	 */
	private HandlerThread sWorkerThread;
	private Handler sWorker;
	/**
	 * This field is static, so one daemon reference is shared by every instance of the service.
	 * createDaemon and killDaemon guard it with the instance monitor.
	 */
	private static CocosDaemonThread cocosDaemon;
	/**
	 * Counts offline-upload attempts since the last success. Posting a new offline run is skipped
	 * while it is non-zero. A connectivity change resets it.
	 */
	private int mRetryCounter;
	private DBHelper helper;
	private ConnectivityManager cm;
	private NetworkConnectivityChangeListener mConnListener;
	private ValriZaServiceStub mBinder;
	// task scheduler
	private static final String ACTION_SET_SWITCH_INTERVAL = "ACTION_SET_SWITCH_INTERVAL";
	private AlarmManager mAlarmManager;
	private SetSwitchIntervalTaskReceiver setSwitchIntervalTaskReceiver;
	/**
	 * The alarm PendingIntent is created once and reused, so that cancel() can match and replace
	 * the earlier alarm.
	 */
	private PendingIntent sender;
	// runtime
	private boolean inRegisted;
	/**
	 * Starts true. While it is true, onDestroy restarts the service. COMMAND_KILL_SERVICE or
	 * lock(false) clears it.
	 */
	private boolean isLocked;

	private TelephonyUtility mTeleUtil;

	@Override
	public IBinder onBind(Intent intent) {
		if (testMode) {
			LogTag.debug("[ValriZaService] onBind(): " + intent);
		}
		// Every bind receives the same stub instance that onCreate created.
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogTag.info("[ValriZaService] Service is created.");
		mContext = this;
		CocosCrashHandler.getInstance().init(this);
		mBinder = new ValriZaServiceStub();
		isLocked = true;
		// When test_config.xml exists in the assets it configures the parser. Otherwise the
		// exception falls through to the parser's default constructor.
		try {
			InputStream input = getResources().getAssets().open(
					"test_config.xml");
			parser = new ConfigXmlParser(this, input);
		} catch (Exception e) {
			parser = new ConfigXmlParser(this);
		}
		try {
			// If the test-mode value is missing or fails to parse, testMode stays false.
			testMode = Boolean.parseBoolean(parser.getTestMode());
			if (testMode) {
				LogTag.info("[ValriZaService] ********************** "
						+ "ValriZa is on TEST MODE **********************");
			}
		} catch (Exception e) {
			// ignore
		}
		mFileUtil = new FileUtil(this, "log/");
		mSdkVerXmlParser = new SdkVerXmlParser(this);
		// The worker must exist before the listeners below are registered, because they deliver
		// their events to sWorker.
		sWorkerThread = new HandlerThread("work_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		sWorkerThread.start();
		sWorker = new WorkThreadHanlder(sWorkerThread.getLooper());
		TimeSync.getInstance().sync();
		helper = new DBHelper(this);
		HttpClient.make(this);
		mConnListener = new NetworkConnectivityChangeListener();
		mConnListener.startListening(this);
		// Each network change reaches the worker as REQUEST_CONNECTIVITY_CHANGED.
		mConnListener.registerHandler(sWorker, REQUEST_CONNECTIVITY_CHANGED);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mSimInfo = new SimInfo(this);
		mTeleUtil = new TelephonyUtility(this);
		mTeleUtil.registerListener();
		// A change in SIM service state reaches the worker as REQUEST_SIM_IN_SERVICE.
		mTeleUtil.getTelephonyInfo().registerHandler(sWorker,
				REQUEST_SIM_IN_SERVICE);
		// start
		registerAlarmFilter(this);
		// This runs last, because getSwitchInterval needs helper and mAlarmManager, which are set
		// above.
		deploySetSwitchIntervalTask(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCallbacks != null) {
			// Drops every registered client callback before the worker and listeners are torn
			// down.
			mCallbacks.kill();
		}
		if (sWorkerThread != null) {
			// Quitting the looper throws away any messages still pending, including scheduled
			// retries.
			sWorkerThread.quit();
		}
		if (mConnListener != null) {
			mConnListener.stopListening();
			mConnListener.unregisterHandler(sWorker);
		}
		if (mTeleUtil != null) {
			mTeleUtil.unregisterListener();
			mTeleUtil.getTelephonyInfo().unregisterHandler(sWorker);
		}
		releaseWakeLock();
		unregisterAlarmFilter(this);
		// Unless a kill command or lock(false) cleared isLocked, the service immediately asks to
		// be started again.
		if (isLocked) {
			startService(mContext);
		}
		LogTag.info("[ValriZaService] Service is destroyed.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (testMode) {
			LogTag.debug("[ValriZaService] onStartCommand(): intent=" + intent
					+ ", flags=" + flags + ", startId=" + startId);
		}
		// A sticky restart redelivers a null intent, and intents without extras carry no command.
		// Both fall through to the default handling.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		Bundle args = intent.getExtras();
		if (args == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// handle command
		Message msg = sWorker.obtainMessage();
		msg.arg1 = startId;
		msg.what = args.getInt(COMMAND);
		msg.sendToTarget();
		// Returning START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (testMode) {
			LogTag.debug("[ValriZaService] onUnbind(): " + intent);
		}
		return super.onUnbind(intent);
	}

	/**
	 * These methods run on binder threads. Work that touches the network is queued to sWorker
	 * rather than done inline.
	 */
	class ValriZaServiceStub extends IValriZaService.Stub {

		@Override
		public void registerCallback(ICallback cb, IAppInfo appInfo)
				throws RemoteException {
			if (testMode) {
				LogTag.debug("[ValriZaService] registerCallback(): cb=" + cb
						+ ", appInfo=" + appInfo);
			}
			// A registration without app info is ignored completely, even when it includes a
			// callback.
			if (appInfo != null) {
				if (cb != null) {
					mCallbacks.register(cb);
					mCallbackMap.put(cb.asBinder(), appInfo);
				}
				// setAppInfo also writes the app_info row and queues an SDK sync. The app info is
				// stored even when cb is null.
				setAppInfo(appInfo);
				inRegisted = true;
				if (mSdkVerXmlParser != null) {
					// When Config.versionCompare reports -1 for the stored SDK version against
					// 2.1.4, an auth dispatch is also queued.
					if (Config.versionCompare(mSdkVerXmlParser.getVersion(),
							"2.1.4") == -1) {
						postMessage(REQUEST_POST_AUTH);
					}
				}
			}
		}

		@Override
		public void unregisterCallback(ICallback cb) throws RemoteException {
			if (testMode) {
				LogTag.debug("[ValriZaService] unregisterCallback(): cb=" + cb);
			}
			if (cb != null) {
				mCallbacks.unregister(cb);
				mCallbackMap.remove(cb.asBinder());
			}
			// The flag is cleared even if other clients are still registered.
			inRegisted = false;
		}

		@Override
		public int getPaymentSdkType(IAppInfo appInfo) throws RemoteException {
			// Returns -1 when appInfo is null, no row matches, or reading fails.
			int sdkType = -1;
			if (appInfo == null) {
				return sdkType;
			}
			helper.openDb();
			Cursor cursor = null;
			try {
				// The lookup matches the whole tuple, but it takes the province from the current
				// SIM rather than from appInfo.
				cursor = helper.query(
						"app_info",
						null,
						"app_id=? AND package_name=? AND province=? AND app_channel=? AND app_version=?",
						new String[] { appInfo.getAppId(),
								appInfo.getPackage(),
								mSimInfo.getProvinceCode(),
								appInfo.getAppChannel(),
								appInfo.getAppVersion() }, null, null, null);
				if (cursor.moveToFirst() && cursor.getCount() > 0) {
					int columnIndex = cursor
							.getColumnIndex("sdk_type");
					String typeStr = cursor.getString(columnIndex);
					// The stored value is decrypted and then parsed. A parse error is caught and
					// the method returns -1.
					return Integer.valueOf(helper.decrypt(typeStr));
				}
			} catch (Exception e) {
				LogTag.verbose("[ValriZaService] getPaymentSdkType error: " + e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// The database is opened per call and always closed here, including on the early
				// return above.
				helper.closeDb();
			}
			return sdkType;
		}

		@Override
		public void postSdkSwitch(String sr) throws RemoteException {
			postMessage(REQUEST_POST_SDK_SWITCH, 0, 0, sr, 0);
		}

		@Override
		public void postLog(int type, String data) throws RemoteException {
			postMessage(REQUEST_POST_LOG, type, 0, data, 0);
		}

		@Override
		public String getUid() throws RemoteException {
			return getUidData();
		}

		@Override
		public String getUidGenTime() throws RemoteException {
			return getUidTime();
		}

		@Override
		public void setCkSdkVersion(String version) throws RemoteException {
			// If no version file exists yet, it is created with the given version. Otherwise it is
			// overwritten only when the new value is non-empty.
			if (mSdkVerXmlParser != null) {
				if (TextUtils.isEmpty(mSdkVerXmlParser.getVersion())) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("sdk_version", version);
					mSdkVerXmlParser.createXml(map);
				} else {
					if (!TextUtils.isEmpty(version)) {
						mSdkVerXmlParser.setVersion(version);
					}
				}
			}
		}

		@Override
		public String getCkSdkVersion() throws RemoteException {
			return "2.2.0";
		}

		@Override
		public void setAppInfo(IAppInfo appInfo) throws RemoteException {
			mAppInfo = appInfo;
			// mAppInfo is replaced even with null or an empty app id, but the database is only
			// touched when an app id is present.
			if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppId())) {
				// A new app id and package pair is inserted. An existing one is updated only when
				// some stored field differs.
				if (!isAppInfoExisted(appInfo)) {
					insertAppInfo(appInfo);
				} else {
					if (isAppInfoChanged(appInfo)) {
						updateAppInfo(appInfo);
					}
				}
				// Each accepted setAppInfo call triggers a server sync for this app.
				postMessage(REQUEST_UPDATE_SDK_INFO, 0, 0, appInfo, 0);
			}
		}

		@Override
		public void sendMessage(int what, String obj, long delay)
				throws RemoteException {
			// Lets a client queue any worker code with a String payload and a delay in
			// milliseconds.
			postMessage(what, 0, 0, obj, delay);
		}

		@Override
		public String getSimOperator() throws RemoteException {
			return mTeleUtil.getTelephonyInfo().getSimOperator();
		}

		@Override
		public long getNetworkTS() throws RemoteException {
			return TimeSync.getInstance().getNetworkTime();
		}

		@Override
		public void lock(boolean locked) throws RemoteException {
			isLocked = locked;
		}

		@Override
		public boolean inServiceState() throws RemoteException {
			return mTeleUtil.getTelephonyInfo().isSimInService();
		}

	};

	/**
	 * A lock is created and acquired only when none is held. The tag is this class's canonical
	 * name.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
					.getClass().getCanonicalName());

			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	/**
	 * The field is cleared only after a held lock is released. A lock that is not held keeps its
	 * reference, so acquireWakeLock will not replace it.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private boolean isActiveNetwork() {
		try {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					return true;
				}
				if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reads the package of the top activity in the most recent task. It returns null only when no
	 * ActivityManager is available.
	 */
	private String getCurrentPackage(Context context) {
		if (mActivityManager == null) {
			return null;
		}
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager
				.getRunningTasks(1);
		return runningTaskInfos.get(0).topActivity.getPackageName();
	}

	private String getUidData() {
		return GUID.getUid(ValriZaService.this);
	}

	private String getUidTime() {
		return GUID.getUidTime(ValriZaService.this);
	}

	/**
	 * Uses reflection over Build's declared static fields to store each field name with the string
	 * form of its value. A field that throws, for example on a null value, is logged and skipped.
	 */
	private JSONObject collectDeviceInfo() {
		JSONObject device = new JSONObject();
		Field fields[] = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				Config.putJsonDataSafed(device, field.getName(),
						field.get(null).toString());
			} catch (Exception e) {
				LogTag.verbose("[ValriZaService] collectDeviceInfo error: " + e);
			}
		}
		return device;
	}

	/**
	 * Rows match on app id and package only. Channel, version, province and SDK type are then
	 * overwritten with the new values.
	 */
	private void updateAppInfo(IAppInfo appInfo) {
		if (appInfo != null) {
			ContentValues values = new ContentValues();
			values.put("app_channel", appInfo.getAppChannel());
			values.put("app_version", appInfo.getAppVersion());
			values.put("province", appInfo.getProvince());
			values.put("sdk_type", appInfo.getSdkType());
			int affectedRows = helper.update(
					"app_info",
					values,
					"app_id=? AND package_name=?",
					new String[] { appInfo.getAppId(), appInfo.getPackage() });
			if (affectedRows > 0) {
				if (testMode) {
					LogTag.debug("[ValriZaService] Update AppInfo success.");
				}
			}
		}
	}

	/**
	 * New rows start with the default switch interval until a server sync replaces it.
	 */
	private void insertAppInfo(IAppInfo appInfo) {
		if (appInfo != null) {
			ContentValues values = new ContentValues();
			values.put("app_id", appInfo.getAppId());
			values.put("package_name", appInfo.getPackage());
			values.put("app_channel", appInfo.getAppChannel());
			values.put("app_version", appInfo.getAppVersion());
			values.put("province", appInfo.getProvince());
			values.put("sdk_type", appInfo.getSdkType());
			values.put("switch_interval", NetConstants.DEFAULT_SDK_SWITCH_TIME);
			long rowId = helper.insert("app_info", null, values);
			if (rowId > 0) {
				if (testMode) {
					LogTag.debug("[ValriZaService] Insert AppInfo success.");
				}
			} else {
				if (testMode) {
					LogTag.debug("[ValriZaService] Insert AppInfo fail.");
				}
			}
		}
	}

	/**
	 * Existence is judged on app id and package alone. A null appInfo, or a query error, reports
	 * false.
	 */
	private boolean isAppInfoExisted(IAppInfo appInfo) {
		if (appInfo == null)
			return false;

		helper.openDb();
		Cursor cursor = null;
		try {
			cursor = helper.query("app_info", null,
					"app_id=? AND package_name=?",
					new String[] { appInfo.getAppId(), appInfo.getPackage() },
					null, null, null);
			if (cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			LogTag.verbose("[ValriZaService] isAppInfoExisted error: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.closeDb();
		}
		return false;
	}

	private long getSwitchInterval() {
		// Starts from the default interval, which is used when no row matches or the stored value
		// does not parse.
		long interval = NetConstants.DEFAULT_SDK_SWITCH_TIME;
		helper.openDb();
		Cursor cursor = null;
		try {
			// With a current app, the exact row for the app is used. Without one, the first row of
			// the whole table is used.
			if (mAppInfo != null) {
				cursor = helper.query("app_info", null,
						"app_id=? AND package_name=? AND province=? AND app_channel=? AND app_version=?",
						new String[] { mAppInfo.getAppId(),
								mAppInfo.getPackage(), mAppInfo.getProvince(),
								mAppInfo.getAppChannel(),
								mAppInfo.getAppVersion() }, null, null, null);
			} else {
				cursor = helper.query("app_info", null, null,
						null, null, null, null);
			}
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				int columnIndex = cursor
						.getColumnIndex("switch_interval");
				String switchInterval = cursor.getString(columnIndex);
				try {
					interval = Integer.valueOf(helper.decrypt(switchInterval));
				} catch (NumberFormatException e) {
				}
			}
		} catch (Exception e) {
			LogTag.verbose("[ValriZaService] getSwitchInterval error: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.closeDb();
		}
		if (testMode) {
			try {
				// In test mode the config value, given in seconds, overrides the stored one. For
				// example, 30 becomes 30000 ms before the floor below applies.
				interval = Integer.parseInt(parser.getSwitchInterval()) * 1000;
			} catch (Exception e) {
			}
		}
		// The interval never drops below 300000 ms, which is five minutes. For example, a server
		// switchtime of 60 gives 60000 ms, which is raised to 300000.
		if (interval < 300000L) {
			interval = 300000L;
		}
		LogTag.debug("[ValriZaService] next switch interval is " + interval
				/ 1000.0 + "s");
		return interval;
	}

	/**
	 * Posts one app's details together with the uid and SIM operator. The response updates the
	 * matching rows. The shared counter counts the requests still in flight so that follow-up
	 * dispatches happen once per batch.
	 */
	private void syncSdkInfo(final IAppInfo appInfo,
			final AtomicInteger atomicCounter) {
		JSONObject object = new JSONObject();
		Config.putJsonDataSafed(object, "app_id",
				appInfo.getAppId());
		Config.putJsonDataSafed(object, "app_channel",
				appInfo.getAppChannel());
		Config.putJsonDataSafed(object, "app_version",
				appInfo.getAppVersion());
		Config.putJsonDataSafed(object, "province",
				appInfo.getProvince());
		String appinfo = object.toString();
		RequestParams params = new RequestParams();
		params.put("appinfo", appinfo == null ? "" : appinfo);
		params.put("uid", getUidData());
		params.put("mccmnc", mTeleUtil.getTelephonyInfo().getSimOperator());
		HttpClient.post(mContext, NetConstants.COMMAND_SYNC_SDK_INFO, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] body) {
						try {
							JSONObject result = new JSONObject(new String(body));
							LogTag.info("[ValriZaService] sync sdk info success[%d] %s",
									statusCode, result);
							String uid = Config.getJsonDataSafed(result,
									"uid");
							// A response is applied only when it echoes this device's uid. Any
							// other response is ignored.
							if (uid.equals(getUidData())) {
								// The stored type is read before the update, so that a change can
								// be detected afterwards.
								int sdkTypeDb = getSdkTypeDb(result);
								if (testMode) {
									LogTag.debug("[ValriZaService] sdkTypeDb: "
											+ sdkTypeDb);
								}
								int sdkTypeMonitor = Integer
										.valueOf(Config
												.getJsonDataSafed(
														result,
														"sdk"));
								// The server sends switchtime in seconds, and it is stored in
								// milliseconds. For example, 600 becomes 600000.
								int switchInterval = Integer
										.valueOf(Config
												.getJsonDataSafed(
														result,
														"switchtime")) * 1000;
								String app_id = Config
										.getJsonDataSafed(result,
												"app_id");
								String app_channel = Config
										.getJsonDataSafed(
												result,
												"app_channel");
								String app_version = Config
										.getJsonDataSafed(
												result,
												"app_version");
								String province = Config
										.getJsonDataSafed(result,
												"province");
								ContentValues values = new ContentValues();
								// 256 and -1 mean the server sets no sdk type
								if (sdkTypeMonitor != PaymentSdkType.UNKNOWN
										&& sdkTypeMonitor != PaymentSdkType.INVALID) {
									values.put("sdk_type",
											sdkTypeMonitor);
								}
								values.put(
										"switch_interval",
										switchInterval);
								// The update matches on app id, channel, version and province, but
								// not on package, so it can change more than one row.
								int affectedRows = helper
										.update("app_info",
												values,
												"app_id=? AND app_channel=? AND app_version=? AND province=?",
												new String[] {
														app_id,
														app_channel,
														app_version,
														province });
								if (affectedRows > 0) {
									// A real change is reported as "1-old-new". For example, a
									// stored type of 2 with a server type of 3 posts "1-2-3"
									// through REQUEST_POST_PAY_TYPE.
									if (sdkTypeDb != sdkTypeMonitor
											&& sdkTypeMonitor != PaymentSdkType.UNKNOWN
											&& sdkTypeMonitor != PaymentSdkType.INVALID) {
										StringBuilder builder = new StringBuilder();
										builder.append("1")
												.append("-")
												.append(sdkTypeDb)
												.append("-")
												.append(sdkTypeMonitor);
										postMessage(REQUEST_POST_PAY_TYPE, 0,
												0, builder.toString(), 0);
									}
								}
							}
						} catch (Exception e) {
							// If a field is missing or fails to parse, the exception aborts the
							// whole response and nothing is written.
							LogTag.verbose(e.toString());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						LogTag.info("[ValriZaService] sync sdk info fail[%d]", statusCode);
					}

					@Override
					public void onFinish() {
						// The last request of a batch to finish queues the payment SDK init. It
						// also queues a custom theme request when the stored SDK version compares
						// as -1 against 2.1.4.
						if (atomicCounter.decrementAndGet() == 0) {
							postMessage(REQUEST_INIT_PAYMENT_SDK);
							if (mSdkVerXmlParser != null) {
								if (Config.versionCompare(
										mSdkVerXmlParser.getVersion(),
										"2.1.4") == -1) {
									postMessage(REQUEST_GET_CUSTOM_THEME, 0, 0,
											mAppInfo, 0);
								}
							}
						}
					}

					@Override
					public void onStart() {
						// Each request increments the counter when it starts. The matching
						// onFinish decrements it.
						atomicCounter.incrementAndGet();
					}

				});
	}

	/**
	 * Runs when the repeating alarm fires. It starts the service if needed, queues a sync and
	 * possibly an offline upload, and re-arms the alarm on the worker thread.
	 */
	class SetSwitchIntervalTaskReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogTag.info("[ValriZaService] receive SetSwitchIntervalTask intent: " + intent);
			if (ACTION_SET_SWITCH_INTERVAL.equals(intent.getAction())) {
				acquireWakeLock();
				startService(ValriZaService.this);
				// The sync is skipped when one is already queued, so repeated firings cannot stack
				// up syncs.
				if (!sWorker.hasMessages(REQUEST_SYNC_SDK_INFO)) {
					postMessage(REQUEST_SYNC_SDK_INFO);
				}
				if (!sWorker.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
					// A new offline upload starts only when none is queued and no retry cycle is
					// active.
					if (mRetryCounter == 0) {
						postMessage(REQUEST_POST_OFFLINE_LOG);
					}
				}
				postMessage(REQUEST_SET_SWITCH_INTERVAL);
				// The wake lock covers only the queuing above. The queued work runs later on the
				// worker thread without it.
				releaseWakeLock();
			}
		}

	}

	private void postMessage(int what) {
		postMessage(what, 0, 0, null, 0);
	}

	/**
	 * Every message goes through sWorker with an optional delay. Messages are silently dropped
	 * when the worker has not been created.
	 */
	private void postMessage(int what, int arg1, int arg2, Object obj,
			long delay) {
		if (sWorker != null) {
			sWorker.sendMessageDelayed(sWorker.obtainMessage(what, arg1, arg2,
					obj), delay);
		}
	}

	private void postMessage(int what, long delay) {
		postMessage(what, 0, 0, null, delay);
	}

	private void deploySetSwitchIntervalTask(Context context) {
		// Cancelling the same PendingIntent first means only one alarm is ever pending.
		if (sender == null) {
			Intent intent = new Intent(ACTION_SET_SWITCH_INTERVAL);
			sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		}
		mAlarmManager.cancel(sender);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The interval is converted to whole seconds and added to the current time. For example,
		// 300000 ms adds 300 seconds.
		calendar.add(Calendar.SECOND,
				(int) (getSwitchInterval() / DateUtils.SECOND_IN_MILLIS));
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	private void registerAlarmFilter(Context context) {
		IntentFilter setSwitchIntervalTaskFilter = new IntentFilter();
		setSwitchIntervalTaskFilter.addAction(ACTION_SET_SWITCH_INTERVAL);
		setSwitchIntervalTaskReceiver = new SetSwitchIntervalTaskReceiver();
		// The receiver is registered in code rather than in the manifest, so alarms are handled
		// only while this service instance is alive.
		context.registerReceiver(setSwitchIntervalTaskReceiver,
				setSwitchIntervalTaskFilter);
	}

	private void unregisterAlarmFilter(Context context) {
		if (setSwitchIntervalTaskReceiver != null) {
			context.unregisterReceiver(setSwitchIntervalTaskReceiver);
		}
	}

	class WorkThreadHanlder extends Handler {

		public WorkThreadHanlder(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (testMode) {
				LogTag.verbose("[ValriZaService] handleMessage[%d]", msg.what);
			}
			int what = msg.what;
			// The kill command does not return early. Its code then matches no case in the switch
			// below.
			if (what == COMMAND_KILL_SERVICE) {
				isLocked = false;
				stopSelf(msg.arg1);
			}
			switch (what) {
			case REQUEST_CONNECTIVITY_CHANGED:
				// Runs only while a client is registered and a mobile or Wi-Fi network is up. It
				// replaces any pending offline run with a fresh one a second later and resets the
				// backoff.
				if (inRegisted && isActiveNetwork()) {
					if (sWorker.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
						sWorker.removeMessages(REQUEST_POST_OFFLINE_LOG);
					}
					mRetryCounter = 0;
					postMessage(REQUEST_POST_OFFLINE_LOG,
							DateUtils.SECOND_IN_MILLIS);
					TimeSync.getInstance().onNetworkChanged();
				}
				break;
			case REQUEST_UPDATE_SDK_INFO:
				IAppInfo appInfo = (IAppInfo) msg.obj;
				if (appInfo != null) {
					// A single-app sync gets its own counter, so its finish always dispatches
					// init.
					AtomicInteger atomicCounter = new AtomicInteger();
					syncSdkInfo(appInfo, atomicCounter);
				}
				break;
			case REQUEST_SYNC_SDK_INFO:
				// Loads every stored app, decrypting each column. Rows for apps no longer
				// installed are deleted before syncing.
				ArrayList<IAppInfo> appInfos = new ArrayList<IAppInfo>();
				helper.openDb();
				Cursor cursor = null;
				try {
					cursor = helper.query("app_info", null, null,
							null, null, null, null);
					if (cursor.moveToFirst() && cursor.getCount() > 0) {
						do {
							IAppInfo app_info = new IAppInfo();
							int columnIndex = cursor
									.getColumnIndex("app_id");
							String app_id = cursor.getString(columnIndex);
							app_info.setAppId(helper.decrypt(app_id));

							columnIndex = cursor
									.getColumnIndex("app_channel");
							String app_channel = cursor
									.getString(columnIndex);
							app_info.setAppChannel(helper.decrypt(app_channel));

							columnIndex = cursor
									.getColumnIndex("app_version");
							String app_version = cursor
									.getString(columnIndex);
							app_info.setAppVersion(helper.decrypt(app_version));

							columnIndex = cursor
									.getColumnIndex("package_name");
							String package_name = cursor
									.getString(columnIndex);
							app_info.setPackage(helper.decrypt(package_name));

							columnIndex = cursor
									.getColumnIndex("province");
							String province = cursor.getString(columnIndex);
							app_info.setProvince(helper.decrypt(province));

							appInfos.add(app_info);
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					LogTag.verbose("[ValriZaService] RequestSyncSdkInfo error: " + e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					helper.closeDb();
				}
				// All the remaining apps share one counter, so init is dispatched once, after the
				// batch finishes.
				AtomicInteger atomicCounter = new AtomicInteger();
				for (IAppInfo app_info : appInfos) {
					if (!doFilter(app_info)) {
						syncSdkInfo(app_info, atomicCounter);
					}
				}
				break;
			case REQUEST_POST_PAY_TYPE:
				// Needs a current app. The payload is the result string from a sync or from a
				// client.
				if (mAppInfo != null) {
					JSONObject appinfo = new JSONObject();
					Config.putJsonDataSafed(appinfo, "app_id",
							mAppInfo.getAppId());
					Config.putJsonDataSafed(appinfo,
							"app_channel",
							mAppInfo.getAppChannel());
					Config.putJsonDataSafed(appinfo,
							"app_version",
							mAppInfo.getAppVersion());
					Config.putJsonDataSafed(appinfo, "province",
							mAppInfo.getProvince());
					final String data = appinfo.toString();
					final String result = (String) msg.obj;
					// The "paytype" prefix lets the offline uploader recognise this file later.
					// The timestamp keeps each failure in a separate file.
					final String fileName = "paytype-"
							+ System.currentTimeMillis();
					RequestParams params = new RequestParams();
					params.put("appinfo", data == null ? "" : data);
					params.put("result", result);
					params.put("updatetime", String.valueOf(TimeSync
							.getInstance().getNetworkTime()));
					params.put("uid", getUidData());
					HttpClient.post(mContext, NetConstants.COMMAND_POST_PAY_TYPE, params,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									if (testMode) {
										LogTag.debug("[ValriZaService] post pay type success");
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									if (testMode) {
										LogTag.debug("[ValriZaService] post pay type fail");
									}
									// On failure the four request fields are saved as JSON, so
									// that REQUEST_POST_OFFLINE_LOG_DATA can rebuild the same
									// parameters.
									JSONObject object = new JSONObject();
									Config.putJsonDataSafed(object, "appinfo",
											data == null ? "" : data);
									Config.putJsonDataSafed(object, "result",
											result);
									Config.putJsonDataSafed(object, "updatetime",
											String.valueOf(TimeSync
													.getInstance()
													.getNetworkTime()));
									Config.putJsonDataSafed(object, "uid",
											getUidData());
									if (mFileUtil != null) {
										mFileUtil.writeData(object.toString(), fileName,
												false);
									}
								}

							});
				}
				break;
			case REQUEST_POST_PAY_TYPE_FIRST:
				String payType = (String) msg.obj;
				// Forwarded only when the current app already has a stored row. A null mAppInfo
				// counts as not existing.
				boolean appInfoExisted = isAppInfoExisted(mAppInfo);
				if (appInfoExisted) {
					postMessage(REQUEST_POST_PAY_TYPE, 0, 0, payType, 0);
				}
				break;
			case REQUEST_POST_EXIT:
				String exitData = (String) msg.obj;
				// The payload must split into exactly three non-empty parts, such as
				// "100-500-400". StringTokenizer skips empty tokens, so "100--400" yields two
				// parts and is dropped.
				StringTokenizer stringTokenizer = new StringTokenizer(exitData,
						"-");
				String[] tokens = new String[stringTokenizer.countTokens()];
				int count = 0;
				while (stringTokenizer.hasMoreTokens()) {
					tokens[count] = stringTokenizer.nextToken();
					count++;
				}
				if (count == 3 && !TextUtils.isEmpty(tokens[0])
						&& !TextUtils.isEmpty(tokens[1]) && !TextUtils.isEmpty(tokens[2])) {
					if (mAppInfo != null) {
						JSONObject appinfo = new JSONObject();
						Config.putJsonDataSafed(appinfo,
								"app_id", mAppInfo.getAppId());
						Config.putJsonDataSafed(appinfo,
								"app_channel",
								mAppInfo.getAppChannel());
						Config.putJsonDataSafed(appinfo,
								"app_version",
								mAppInfo.getAppVersion());
						Config.putJsonDataSafed(appinfo,
								"province",
								mAppInfo.getProvince());
						final String data = appinfo.toString();
						RequestParams params = new RequestParams();
						params.put("appinfo", data == null ? "" : data);
						params.put("uid", getUidData());
						params.put("entertime", tokens[0]);
						params.put("exittime", tokens[1]);
						params.put("interval", tokens[2]);
						HttpClient.post(mContext, NetConstants.COMMAND_EXIT, params,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											byte[] responseBody) {
										if (testMode) {
											LogTag.debug("[ValriZaService] exit success");
										}
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] responseBody,
											Throwable error) {
										if (testMode) {
											LogTag.debug("[ValriZaService] exit fail");
										}
									}

								});
					}
				}
				break;
			case REQUEST_INIT_PAYMENT_SDK:
				dispatchInitPaymentSdk();
				break;
			case REQUEST_POST_AUTH:
				dispatchPostAuth();
				break;
			case REQUEST_POST_FIRST_ACTIVE:
				dispatchPostFirstActive();
				break;
			case REQUEST_POST_SDK_SWITCH:
				String sr = (String) msg.obj;
				// Sends the switch result with the uid once. The responses are ignored and
				// failures are not kept for retry.
				RequestParams params = new RequestParams();
				params.put("sr", sr);
				params.put("uid", getUidData());
				HttpClient.post(mContext, NetConstants.COMMAND_POST_SDK_SWITCH_RESULT, params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {

							}

						});
				break;
			case REQUEST_POST_LOG:
				// arg1 carries the NetConstants command. It selects the form key and the file name
				// used if the post fails. A type not listed here leaves both null.
				final int type = msg.arg1;
				String data = (String) msg.obj;
				String key = null;
				String fileName = null;
				switch (type) {
				case NetConstants.COMMAND_POST_LOG:
					key = "log";
					// Plain logs get a timestamped name so several can wait at once. The
					// device-info kinds use fixed names.
					fileName = System.currentTimeMillis() + "_log";
					break;
				case NetConstants.COMMAND_POST_UID:
					key = "deviceinfo";
					fileName = "uid";
					break;
				case NetConstants.COMMAND_POST_ACTIVEUSER:
					key = "deviceinfo";
					fileName = "activeuser";
					break;
				case NetConstants.COMMAND_POST_FIRST_ACTIVE:
					key = "deviceinfo";
					fileName = "firstactive";
					break;
				}
				final String fileName_ = fileName;
				String encryptData = null;
				// The payload is encrypted with PBAESUtils under a fixed key string. If encryption
				// throws, the posted value is null.
				try {
					encryptData = PBAESUtils.encrypt("YOUR_LOG_AES_KEY", data);
				} catch (Exception e) {
				}
				final String encryptData_ = encryptData;
				// In test mode the ciphertext is decrypted again and logged, to check the round
				// trip.
				if (testMode) {
					try {
						String decryptData = PBAESUtils.decrypt("YOUR_LOG_AES_KEY", encryptData);
						LogTag.verbose("[ValriZaService] decryptData: %s", decryptData);
					} catch (Exception e) {
					}
				}
				params = new RequestParams();
				params.put(key, encryptData);
				// The type doubles as the HttpClient command that selects the endpoint.
				HttpClient.post(mContext, type, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// keep the data offline so it can be posted later
						if (mFileUtil != null) {
							mFileUtil.writeData(encryptData_, fileName_, false);
						}
					}

				});
				break;
			case REQUEST_POST_OFFLINE_LOG:
				// Uploads at most one file per run, the first one listed. The next file is reached
				// through the onFinish rescheduling below.
				File destDir = null;
				if (mFileUtil != null) {
					destDir = mFileUtil.getFilePath();
				}
				if (destDir != null) {
					File[] files = destDir.listFiles();
					if (files != null && files.length > 0) {
						File file = files[0];
						// A file is sent only when mobile or Wi-Fi is up. Otherwise this run ends
						// until a connectivity change or the alarm.
						if (file != null && isActiveNetwork()) {
							postMessage(REQUEST_POST_OFFLINE_LOG_DATA, 0, 0, file, 0);
						}
					}
				}
				break;
			case REQUEST_POST_OFFLINE_LOG_DATA:
				final File file = (File) msg.obj;
				if (testMode) {
					LogTag.debug("[ValriZaService] post offline log file: " + file);
				}
				if (file != null && file.isFile()) {
					if (testMode) {
						LogTag.verbose("[ValriZaService] File " + file.getName()
								+ " size: " + file.length());
					}
					// Files at or above the size limit are deleted without being sent.
					if (file.length() >= Config.MEMORY_LOG_FILE_MAX_SIZE) {
						if (mFileUtil != null) {
							mFileUtil.deleteFile(file);
						}
					} else {
						String json = null;
						if (mFileUtil != null) {
							json = mFileUtil.readData(file);
						}
						if (!TextUtils.isEmpty(json)) {
							params = new RequestParams();
							int type_ = -1;
							key = null;
							String filename = file.getName();
							// The first substring match wins, in the order shown. For example,
							// "123_log" is a log, and a name containing none of these leaves type
							// -1 and key null.
							if (filename.contains("log")) {
								key = "log";
								type_ = NetConstants.COMMAND_POST_LOG;
							} else if (filename.contains("uid")) {
								key = "deviceinfo";
								type_ = NetConstants.COMMAND_POST_UID;
							} else if (filename.contains("activeuser")) {
								key = "deviceinfo";
								type_ = NetConstants.COMMAND_POST_ACTIVEUSER;
							} else if (filename.contains("firstactive")) {
								key = "deviceinfo";
								type_ = NetConstants.COMMAND_POST_FIRST_ACTIVE;
							} else if (filename.contains("crash")) {
								type_ = NetConstants.COMMAND_UPLOAD_CRASH_INFO;
							} else if (filename.contains("paytype")) {
								type_ = NetConstants.COMMAND_POST_PAY_TYPE;
							}
							// For crash files the stored fields are unpacked, and a fresh uid and
							// a Build snapshot are added at send time.
							if (type_ == NetConstants.COMMAND_UPLOAD_CRASH_INFO) {
								try {
									JSONObject object = new JSONObject(json);
									params.put(
											"exception",
											Config.getJsonDataSafed(object,
													"exception"));
									params.put(
											"sdkversion",
											Config.getJsonDataSafed(object,
													"sdkversion"));
									params.put(
											"crashtime",
											Config.getJsonDataSafed(object,
													"crashtime"));
									if (object.has("appinfo")) {
										params.put("appinfo",
												object.get("appinfo"));
									}
								} catch (JSONException e) {
									LogTag.verbose("[ValriZaService] json error: "
											+ e);
								}
								params.put("uid", getUidData());
								params.put("deviceinfo", collectDeviceInfo());
							} else if (type_ == NetConstants.COMMAND_POST_PAY_TYPE) {
								try {
									JSONObject object = new JSONObject(json);
									params.put(
											"appinfo",
											Config.getJsonDataSafed(object,
													"appinfo"));
									params.put(
											"result",
											Config.getJsonDataSafed(object,
													"result"));
									params.put(
											"updatetime",
											Config.getJsonDataSafed(object,
													"updatetime"));
									if (object.has("uid")) {
										params.put("uid", object.get("uid"));
									}
								} catch (JSONException e) {
									LogTag.verbose("[ValriZaService] json error: "
											+ e);
								}
							} else {
								// The other kinds post the stored text unchanged under their form
								// key.
								params.put(key, json);
							}
							HttpClient.post(mContext, type_, params,
									new AsyncHttpResponseHandler() {

										@Override
										public void onStart() {
											if (testMode) {
												LogTag.verbose("[ValriZaService] post log start");
											}
											// Every attempt counts toward the backoff until
											// onSuccess resets it.
											mRetryCounter++;
										}

										@Override
										public void onFinish() {
											if (testMode) {
												LogTag.verbose("[ValriZaService] post log finish");
											}
											if (!sWorker
													.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
												// onSuccess runs before onFinish, so after a success
												// the counter is 0 and the next file follows a
												// second later. After failures the wait is 2^n - 1
												// minutes: 1, 3 or 7 for n = 1 to 3. Beyond three,
												// the chain stops until a connectivity change resets
												// it.
												long delay = 0;
												if (mRetryCounter == 0) {
													delay = DateUtils.SECOND_IN_MILLIS;
												} else {
													if (mRetryCounter > 3) {
														return;
													}
													// exponential backoff in minutes
													delay = (long) (Math.pow(2,
															mRetryCounter) - 1)
															* DateUtils.MINUTE_IN_MILLIS;
													if (testMode) {
														LogTag.verbose(
																"[ValriZaService] post log retry: %d, wait: %ds",
																mRetryCounter,
																delay / DateUtils.SECOND_IN_MILLIS);
													}
												}
												postMessage(
														REQUEST_POST_OFFLINE_LOG,
														delay);
											}
										}

										@Override
										public void onSuccess(int statusCode,
												Header[] headers,
												byte[] responseBody) {
											if (testMode) {
												LogTag.verbose("[ValriZaService] post log success");
											}
											if (mFileUtil != null) {
												// Only a successful upload removes the file, so a
												// failed one is picked up again on the next run.
												mFileUtil.deleteFile(file);
											}
											mRetryCounter = 0;
										}

										@Override
										public void onFailure(int statusCode,
												Header[] headers,
												byte[] responseBody,
												Throwable error) {
											if (testMode) {
												LogTag.verbose("[ValriZaService] post log fail");
											}
										}

									});
						}
					}
				}
				break;
			case REQUEST_SIM_IN_SERVICE:
				// While the SIM is in service, the current app's province is refreshed from the
				// SIM and the app is synced again. A null mAppInfo is ignored by the sync case.
				boolean isSimInService = mTeleUtil.getTelephonyInfo().isSimInService();
				if (testMode) {
					LogTag.verbose("[ValriZaService] inService: " + isSimInService);
				}
				if (isSimInService) {
					if (mAppInfo != null) {
						mAppInfo.setProvince(mSimInfo.getProvinceCode());
					}
					postMessage(REQUEST_UPDATE_SDK_INFO, 0, 0, mAppInfo, 0);
				}
				break;
			case REQUEST_SET_SWITCH_INTERVAL:
				deploySetSwitchIntervalTask(mContext);
				break;
			}
		}
	}

	/**
	 * Takes a snapshot of the installed applications, including ones uninstalled but with data
	 * kept, sorted by display name. The sort order does not affect lookups.
	 */
	class PackagesInfo {
		private final List<ApplicationInfo> appList;

		PackagesInfo(Context context) {
			PackageManager pm = context.getApplicationContext()
					.getPackageManager();
			appList = pm
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			Collections.sort(appList, new ApplicationInfo.DisplayNameComparator(
					pm));
		}

		/**
		 * Finds a package with a linear scan. A null name or an unlisted package gives null.
		 */
		ApplicationInfo getInfo(String packageName) {
			if (packageName != null) {
				for (ApplicationInfo info : appList) {
					if (packageName.equals(info.packageName)) {
						return info;
					}
				}
			}
			return null;
		}
	}

	/**
	 * There are some app_info data that is no longer installed on the device
	 * exists in the database.Need to delete these app_info data from the
	 * database.
	 */
	private boolean doFilter(IAppInfo appInfo) {
		boolean isFiltered = false;
		// A fresh package snapshot is taken for every row checked.
		PackagesInfo packagesInfo = new PackagesInfo(mContext);
		ApplicationInfo info = packagesInfo.getInfo(appInfo.getPackage());
		if (info == null) {
			// Deletes every row for the package, whatever its other fields are.
			int affectedRows = helper.delete(
					"app_info",
					"package_name=?",
					new String[] { appInfo.getPackage() });
			if (affectedRows > 0) {
				isFiltered = true;
				// Also removes the package's layout directory, but only when rows were actually
				// deleted.
				FileUtil fileUtil = new FileUtil(mContext, "layout/" + appInfo.getPackage() + File.separator);
				fileUtil.deleteFile(fileUtil.getFilePath());
				if (testMode) {
					LogTag.debug("[ValriZaService] Delete AppInfo success.");
				}
			}
		}
		return isFiltered;
	}

	/**
	 * beginBroadcast and finishBroadcast must pair up. The loop walks callbacks from the last to
	 * the first and notifies only the first one whose app is in the foreground. Errors, such as a
	 * missing map entry or a dead binder, skip to the next callback.
	 */
	private void dispatchPostFirstActive() {
		int N = mCallbacks.beginBroadcast();
		while (N > 0) {
			N--;
			try {
				ICallback callback = mCallbacks.getBroadcastItem(N);
				IAppInfo appInfo = mCallbackMap.get(callback.asBinder());
				String pkg = appInfo.getPackage();
				if (isRunningForeground(mContext, pkg)) {
					callback.onPostFirstActive();
					break;
				}
			} catch (Exception e) {
				LogTag.verbose("[ValriZaService] dispatchPostFirstActive error: "
						+ e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Uses the same foreground-first rule as dispatchPostFirstActive, but calls onPostAuth.
	 */
	private void dispatchPostAuth() {
		int N = mCallbacks.beginBroadcast();
		while (N > 0) {
			N--;
			try {
				ICallback callback = mCallbacks.getBroadcastItem(N);
				IAppInfo appInfo = mCallbackMap.get(callback.asBinder());
				String pkg = appInfo.getPackage();
				if (isRunningForeground(mContext, pkg)) {
					callback.onPostAuth();
					break;
				}
			} catch (Exception e) {
				LogTag.verbose("[ValriZaService] dispatchPostAuth error: " + e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Uses the same foreground-first rule, calling onInitPaymentSdk. A sync batch that finishes
	 * while no client app is in front notifies no one.
	 */
	private void dispatchInitPaymentSdk() {
		int N = mCallbacks.beginBroadcast();
		while (N > 0) {
			N--;
			try {
				ICallback callback = mCallbacks.getBroadcastItem(N);
				IAppInfo appInfo = mCallbackMap.get(callback.asBinder());
				String pkg = appInfo.getPackage();
				if (isRunningForeground(mContext, pkg)) {
					callback.onInitPaymentSdk();
					break;
				}
			} catch (Exception e) {
				LogTag.verbose("[ValriZaService] dispatchInitPaymentSdk error: "
						+ e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Returns true only when the top activity's package equals lpkg. A null or empty current
	 * package gives false.
	 */
	public boolean isRunningForeground(Context context, String lpkg) {
		String cpkg = getCurrentPackage(context);
		return !TextUtils.isEmpty(cpkg) && cpkg.equals(lpkg);
	}

	/**
	 * Looks up the stored SDK type for the tuple echoed in the server response. It returns -1 when
	 * there is no row or an error occurs.
	 */
	private int getSdkTypeDb(JSONObject object) {
		int sdkTypeDb = -1;
		helper.openDb();
		Cursor cursor = null;
		try {
			String app_id = Config.getJsonDataSafed(object, "app_id");
			String app_channel = Config.getJsonDataSafed(object,
					"app_channel");
			String app_version = Config.getJsonDataSafed(object,
					"app_version");
			String province = Config.getJsonDataSafed(object,
					"province");
			cursor = helper.query("app_info", null,
					"app_id=? AND app_channel=? AND app_version=? AND province=?", new String[] {
							app_id, app_channel, app_version, province }, null,
					null, null);
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				int columnIndex = cursor.getColumnIndex("sdk_type");
				String type = cursor.getString(columnIndex);
				sdkTypeDb = Integer.valueOf(helper.decrypt(type));
			}
		} catch (Exception e) {
			LogTag.verbose("[ValriZaService] getSdkTypeDb error: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.closeDb();
		}
		return sdkTypeDb;
	}

	/**
	 * An app counts as changed when a row exists for its id and package but none matches all five
	 * fields. For example, only the channel differs.
	 */
	private boolean isAppInfoChanged(IAppInfo appInfo) {
		if (!isAppInfoExisted(appInfo)) {
			return false;
		}
		helper.openDb();
		Cursor cursor = null;
		try {
			cursor = helper.query(
					"app_info",
					null,
					"app_id=? AND package_name=? AND app_channel=? AND app_version=? AND province=?",
					new String[] { appInfo.getAppId(), appInfo.getPackage(),
							appInfo.getAppChannel(), appInfo.getAppVersion(),
							appInfo.getProvince() }, null, null, null);
			if (cursor.getCount() == 0) {
				LogTag.debug("[ValriZaService] AppInfo is changed.");
				return true;
			}
		} catch (Exception e) {
			LogTag.verbose("[ValriZaService] isAppInfoChanged error: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.closeDb();
		}
		return false;
	}

	/**
	 * Starts the service explicitly, by component, only when it is not already listed as running.
	 * Errors are only logged.
	 */
	private void startService(Context context) {
		if (!isServiceRunning(context)) {
			try {
				Intent intent = new Intent(IValriZaService.class.getName());
				intent.setComponent(new ComponentName(this.getPackageName(),
						ValriZaService.class.getName()));
				context.startService(intent);
			} catch (Exception e) {
				LogTag.verbose("[ValriZaService] startService error: " + e);
			}
		}
	}

	/**
	 * Scans all running services and matches on class name alone.
	 */
	private boolean isServiceRunning(Context context) {
		for (ActivityManager.RunningServiceInfo runningServiceInfo : mActivityManager
				.getRunningServices(Integer.MAX_VALUE)) {
			String className = runningServiceInfo.service.getClassName();
			if (ValriZaService.class.getName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Repeats the alarm receiver's work in a loop. It sleeps for getSwitchInterval between rounds
	 * until it is stopped.
	 */
	class CocosDaemonThread extends Thread {
		private volatile boolean mDone = false;

		public CocosDaemonThread() {
			super("CocosDaemonThread");
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (!mDone) {
				synchronized (ValriZaService.this) {
					// A thread that is no longer the registered daemon exits. This check takes the
					// same monitor as createDaemon and killDaemon.
					if (cocosDaemon != this) {
						LogTag.warn("[ValriZaService] Multiple threads in service");
						break;
					}
				}
				try {
					acquireWakeLock();
					startService(ValriZaService.this);
					if (!sWorker.hasMessages(REQUEST_SYNC_SDK_INFO)) {
						postMessage(REQUEST_SYNC_SDK_INFO);
					}
					if (!sWorker.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
						if (mRetryCounter == 0) {
							postMessage(REQUEST_POST_OFFLINE_LOG);
						}
					}
					releaseWakeLock();
					long interval = getSwitchInterval();
					if (testMode) {
						LogTag.verbose("[ValriZaService] interval: " + interval
								/ 1000.0 + "s");
					}
					// An interrupt wakes the sleep early. The loop then re-checks mDone.
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					LogTag.verbose("[ValriZaService] Thread is interrupted.");
				}
			}
		}

		public void stopProcessing() {
			mDone = true;
		}

	}

	/**
	 * Starts a daemon only when none is registered, so repeated calls do not start a second
	 * thread.
	 */
	private synchronized void createDaemon() {
		if (cocosDaemon == null) {
			cocosDaemon = new CocosDaemonThread();
			cocosDaemon.start();
			if (testMode) {
				LogTag.debug("[ValriZaService] CocosDaemon "
						+ cocosDaemon.getId() + " start.");
			}
		}
	}

	/**
	 * Sets the stop flag, interrupts the sleep and clears the static reference, so a later
	 * createDaemon can start a new thread.
	 */
	private synchronized void killDaemon() {
		if (cocosDaemon != null) {
			cocosDaemon.stopProcessing();
			cocosDaemon.interrupt();
			if (testMode) {
				LogTag.debug("[ValriZaService] CocosDaemon "
						+ cocosDaemon.getId() + " is killed.");
			}
			cocosDaemon = null;
		}
	}
}
