/*
 * Drives ValriZaService through its AIDL binder the way a bound client would, against a StubServer
 * started fresh for each test. It checks what reaches the server and what lands in the log folder,
 * the SQLite database and the scheduled alarms. setUp saves the default uncaught-exception handler
 * and sets the storage state before the service is created. tearDown destroys the service, cancels
 * HttpClient's async requests, waits for its pool to drain and only then stops the server and
 * restores the handler. Tests poll with until, which keeps idling the main looper and the
 * service's "work_thread" looper, and move scheduled work forward with advance.
 */
package com.valriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.valriza.util.FileUtil;
import com.valriza.util.PBAESUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.SdkServer;
import stubs.server.StubServer;

/** The SDK service as a bound client uses it, against the SDK server stand-in (test_config.xml). */
@RunWith(RobolectricTestRunner.class)
public class ValriZaServiceTest {
    /**
     * Key the tests pass to PBAESUtils.decrypt to read uploaded log bodies; SmsPaymentTest
     * decrypts with the same literal.
     */
    private static final String LOG_KEY = "YOUR_LOG_AES_KEY";
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<ValriZaService> controller;
    private IValriZaService service;
    /**
     * Saved before the service starts, because the crash test shows that an uncaught exception on
     * a plain thread reaches a handler of the service; without restoring it in tearDown, later
     * tests would inherit that handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Resolved again on every startService, so it follows the external-storage state set just
     * before; it holds both failed log uploads and crash files, and tests count its entries.
     */
    private File logDir;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // a device with an SD card, where the log folder is a folder of its own
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new server per test means its received lists start empty, so counts such as size() ==
        // 1 refer to this test only.
        server = StubServer.start();
        startService();
    }

    /**
     * Creates the service, binds it with an Intent named after the AIDL interface and wraps the
     * returned binder in a proxy; it is called again when a test needs a service that has seen a
     * different storage state.
     */
    private void startService() {
        controller = Robolectric.buildService(ValriZaService.class).create();
        service = IValriZaService.Stub.asInterface(
                controller.get().onBind(new Intent(IValriZaService.class.getName())));
        logDir = new FileUtil(context, Config.LOG_DIR).getFilePath();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            controller.destroy();
        }
        HttpClient.getAsyncHttpClient().cancelAllRequests(true);
        // requests still under way end here, not against the next test's server
        ThreadPoolExecutor requests = (ThreadPoolExecutor) HttpClient.getAsyncHttpClient().getThreadPool();
        // Waits at most 500 × 10 ms, about 5 s, then goes on even if threads are still active, so
        // a stuck request cannot hang tearDown.
        for (int i = 0; i < 500 && requests.getActiveCount() > 0; i++) {
            Thread.sleep(10);
        }
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void registerCallbackStoresTheAppAndTheSyncTellsTheForegroundApp() throws Exception {
        IAppInfo app = app();
        // Before registerCallback the service has no row for this app and answers -1.
        assertEquals(-1, service.getPaymentSdkType(app));
        // A fake running task puts the test package's "Game" activity on top, which is the
        // foreground app the sync is expected to report.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context.getPackageName(), "Game");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // A one-element array lets the anonymous callback count calls; exactly one
        // onInitPaymentSdk is expected after the sync.
        final int[] inits = new int[1];
        service.registerCallback(new ICallback.Stub() {
            public void onPostAuth() {}
            public void onPostFirstActive() {}
            public void onInitPaymentSdk() { inits[0]++; }
        }, app);

        until(() -> inits[0] == 1);
        assertEquals(service.getUid(), form("/syncSdkInfo", 0).get("uid"));
        assertEquals(102, service.getPaymentSdkType(app));
        // the stored type 0 changed to the server's 102
        until(() -> server.received("/postPayType").size() == 1);
        // The reported result carries the stored type 0 and the new type 102.
        assertEquals("1-0-102", form("/postPayType", 0).get("result"));

        // a new version updates the app's row (stored encrypted) and syncs it again
        IAppInfo oldVersion = app();
        app.setAppVersion("1.1");
        service.setAppInfo(app);
        until(() -> getType(app) == 102 && server.received("/postPayType").size() == 2);
        assertEquals(-1, service.getPaymentSdkType(oldVersion));
        // Reads sdkdata.db directly and read-only; an app_id equal to the plain "100001" would
        // mean the id was stored unencrypted.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("sdkdata.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("SELECT app_id FROM app_info", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertNotEquals("100001", cursor.getString(0));
        }
    }

    @Test
    public void postLogUploadsEncryptedAndRetriesAFailedUploadFromItsFile() throws Exception {
        registerAndSync();
        service.postLog(5, "first");
        until(() -> server.received("/upload").size() == 1);
        // uptype "0" marks a live upload, and the log field decrypts with LOG_KEY back to the
        // posted text.
        assertEquals("0", form("/upload", 0).get("uptype"));
        assertEquals("first", PBAESUtils.decrypt(LOG_KEY, form("/upload", 0).get("log")));

        // While the server is unavailable, the "second" upload fails and is written to a file in
        // logDir, hence one entry.
        SdkServer.unavailable(true);
        service.postLog(5, "second");
        until(() -> logDir.list().length == 1);
        // the offline pass fails while the server is down and is retried a minute later
        offlinePass();
        // Three requests means "first", the failed live "second" and the failed retry from the
        // file; failed requests are still recorded by the server.
        until(() -> server.received("/upload").size() == 3 && workerDelaySeconds() == 60);
        SdkServer.unavailable(false);
        // advance moves the shared clock, so after 59 s the 60 s retry is not yet due; one more
        // second runs it, it succeeds, the file is deleted and its body is request index 3.
        advance(59);
        assertEquals(3, server.received("/upload").size());
        advance(1);
        until(() -> logDir.list().length == 0);
        assertEquals("second", PBAESUtils.decrypt(LOG_KEY, form("/upload", 3).get("log")));
    }

    @Test
    public void offlinePassDropsFilesOverTheSizeLimit() throws Exception {
        registerAndSync();
        // A 100 × 1024 = 102,400-byte file is dropped without an upload, so the size limit lies
        // below that.
        File big = new File(logDir, "1_log");
        Files.write(big.toPath(), new byte[100 * 1024]);
        offlinePass();
        until(() -> !big.exists());
        assertEquals(0, server.received("/upload").size());
    }

    @Test
    public void uncaughtExceptionBecomesACrashFileUploadedAsType102() throws Exception {
        registerAndSync();
        // The exception goes uncaught; Java runs the uncaught handler on the dying thread before
        // join returns, so the crash file exists by the time the folder is listed.
        Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
        thread.start();
        thread.join();
        File[] files = logDir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("crash-"));
        // The crash file is JSON whose crashtime and exception fields must reach /uploadCrashInfo
        // unchanged.
        JSONObject crash = new JSONObject(new String(Files.readAllBytes(files[0].toPath())));
        assertTrue(crash.getString("exception").startsWith("java.lang.IllegalStateException: boom"));

        offlinePass();
        until(() -> !files[0].exists());
        Map<String, String> upload = form("/uploadCrashInfo", 0);
        assertEquals(crash.getString("crashtime"), upload.get("crashtime"));
        assertEquals(crash.getString("exception"), upload.get("exception"));
    }

    @Test
    public void withoutAnSdCardCrashFilesAndOfflineLogsKeepAFolderOfTheirOwn() throws Exception {
        // The first service is destroyed and a new one is started with no SD card, so logDir is
        // resolved again under that state.
        controller.destroy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startService();
        assertNotEquals(context.getFilesDir(), logDir);
        // Files dir must not be readable by others, while logDir is a separate folder.
        assertFalse(Files.getPosixFilePermissions(context.getFilesDir().toPath())
                .contains(PosixFilePermission.OTHERS_READ));
        registerAndSync();
        Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
        thread.start();
        thread.join();
        SdkServer.unavailable(true);
        service.postLog(5, "offline");
        // Two entries: the crash file and the offline log written while the server was down.
        until(() -> logDir.list().length == 2);

        SdkServer.unavailable(false);
        offlinePass();
        // the next file goes a second after the last upload has ended
        until(() -> logDir.list().length == 1 && workerDelaySeconds() == 1);
        advance(1);
        until(() -> logDir.list().length == 0);
        // The crash went to /uploadCrashInfo once; the log is upload index 1 because index 0 was
        // its failed live attempt.
        assertEquals(1, server.received("/uploadCrashInfo").size());
        assertEquals("offline", PBAESUtils.decrypt(LOG_KEY, form("/upload", 1).get("log")));
        // A uid is still generated and stored without external storage.
        assertTrue(new UidXmlParser(context).getUid().length() > 0);
    }

    @Test
    public void payTypeExitAndSdkSwitchReportsReachTheServer() throws Exception {
        registerAndSync();
        // This pay-type report is the second /postPayType request, after the one sent during
        // registerAndSync, hence index 1 below.
        service.sendMessage(ValriZaService.REQUEST_POST_PAY_TYPE_FIRST, "0-102-102", 0);
        service.sendMessage(ValriZaService.REQUEST_POST_EXIT, "1000-5000-4000", 0);
        service.postSdkSwitch("1-102-102-102");
        until(() -> server.received("/postPayType").size() == 2 && server.received("/exit").size() == 1
                && server.received("/switchresult").size() == 1);
        assertEquals("0-102-102", form("/postPayType", 1).get("result"));
        // The dash-separated exit string is split in order into entertime, exittime and interval.
        Map<String, String> exit = form("/exit", 0);
        assertEquals("1000", exit.get("entertime"));
        assertEquals("5000", exit.get("exittime"));
        assertEquals("4000", exit.get("interval"));
        assertEquals("1-102-102-102", form("/switchresult", 0).get("sr"));
    }

    @Test
    public void answersUidSimOperatorNetworkTimeAndServiceState() throws Exception {
        String uid = service.getUid();
        UidXmlParser stored = new UidXmlParser(context);
        assertEquals(uid, stored.getUid());
        assertEquals(stored.getUidTime(), service.getUidGenTime());
        // The stored generation time is a positive number and is what getUidGenTime returns.
        assertTrue(Long.parseLong(stored.getUidTime()) > 0);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46002");
        assertEquals("46002", service.getSimOperator());

        // a network change syncs the time with the server's clock
        registerAndSync();
        // Shifts the server's clock by 3,600,000 ms (one hour); after the network-change pass,
        // getNetworkTS must be within 1 s of local time plus that hour.
        SdkServer.clockOffset(3600000);
        offlinePass();
        until(() -> Math.abs(networkTs() - System.currentTimeMillis() - 3600000) < 1000);

        // the SIM coming into service syncs the app again
        assertFalse(service.inServiceState());
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(state);
        // The SIM entering service flips inServiceState and triggers a second /syncSdkInfo.
        until(() -> inService() && server.received("/syncSdkInfo").size() == 2);
    }

    @Test
    public void killCommandStopsTheServiceAndLockRestartsIt() throws Exception {
        // startId 7 is passed so the test can check that the service stops itself with that same
        // id; after destroy, nothing asks for a restart.
        controller.withIntent(new Intent().putExtra(ValriZaService.COMMAND, ValriZaService.COMMAND_KILL_SERVICE))
                .startCommand(0, 7);
        until(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(7, shadowOf(controller.get()).getStopSelfId());
        controller.destroy();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        controller = Robolectric.buildService(ValriZaService.class).create();
        // After lock(true), destroying the service starts it again; controller is nulled so
        // tearDown does not destroy it a second time.
        IValriZaService.Stub.asInterface(controller.get().onBind(new Intent())).lock(true);
        controller.destroy();
        controller = null;
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ValriZaService.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void switchIntervalAlarmStartsASyncAndIsSetAgainWithTheServersInterval() throws Exception {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // On creation the service schedules an alarm about 7200 s ahead, checked to within 5 s.
        assertEquals(7200, (alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0, 5);
        // The rule's last two values give type 102 and a 600 s interval, which the rescheduled
        // alarm must use.
        SdkServer.rule("100001", null, null, null, 102, 600);
        registerAndSync();

        // Firing the PendingIntent by hand stands for the alarm going off; it must start a sync
        // and set the alarm again.
        alarm.operation.send();
        until(() -> server.received("/syncSdkInfo").size() == 2 && shadowOf(am).peekNextScheduledAlarm() != null);
        alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(600, (alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0, 5);
    }

    /**
     * Each call returns a new object with the same id, channel, version 1.0 and the test package,
     * so tests can change their copy freely.
     */
    private IAppInfo app() {
        IAppInfo app = new IAppInfo();
        app.setAppId("100001");
        app.setAppChannel("10000");
        app.setAppVersion("1.0");
        app.setPackage(context.getPackageName());
        return app;
    }

    /** Registers the app and waits until the server's answer is stored and the type change reported. */
    private void registerAndSync() throws Exception {
        IAppInfo app = app();
        service.registerCallback(null, app);
        // Waits on the first /postPayType only, so it works once per server, before any other
        // pay-type report is sent.
        until(() -> server.received("/postPayType").size() == 1);
    }

    /** A connectivity change starts the offline pass a second later. */
    private void offlinePass() {
        // The broadcast is delivered by idle, and advance(1) moves past the one-second delay
        // before the offline pass.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        advance(1);
    }

    /**
     * Parses the index-th request received on path as form fields; indexes follow arrival order.
     */
    private Map<String, String> form(String path, int index) throws Exception {
        List<StubServer.Request> requests = server.received(path);
        return StubServer.form(requests.get(index).bodyText());
    }

    /**
     * These wrappers turn the binder's checked exceptions into AssertionError so the calls can sit
     * inside BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private int getType(IAppInfo app) {
        try {
            return service.getPaymentSdkType(app);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private long networkTs() {
        try {
            return service.getNetworkTS();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean inService() {
        try {
            return service.inServiceState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls at most 1500 × 10 ms, about 15 s, idling both loopers each round; on failure the
     * message lists every request the server received.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(server.received()), done.getAsBoolean());
    }

    private void advance(int seconds) {
        // With paused loopers the clock is shared, so this also makes delayed worker tasks due,
        // and idle then runs them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        idle();
    }

    private long workerDelaySeconds() {
        // Integer division rounds down, so a task 60,000 ms ahead gives 60.
        return (shadowOf(worker()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()) / 1000;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(worker()).idle();
    }

    /**
     * Matches on the thread name and skips dead threads, so a "work_thread" left by a destroyed
     * service is not picked.
     */
    private Looper worker() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && "work_thread".equals(looper.getThread().getName())) {
                return looper;
            }
        }
        throw new AssertionError("no work_thread");
    }
}
