/*
 * Starts the SDK core through CocopayProxy.initialize with ValriZaService bound, then checks what
 * its jobs produce. This covers the init settings and channel id, the exit report, the custom
 * theme download with its saved settings, event upload, skipping plugins that cannot be made, and
 * what ValriZaApp sets up at creation. Work runs both on the main looper and on a looper thread
 * named work_thread, so until drains both in a loop while it waits for server requests or state.
 * setUp clears the SkinManager singleton and binds the service; tearDown stops the server and
 * restores the default uncaught exception handler saved in setUp.
 */
package com.valriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.secneo.sdkp.DexHelper;
import com.unicom.dcLoader.Utils;
import com.valriza.event.EventEntry;
import com.valriza.event.EventHandler;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginEntry;
import com.valriza.framework.CocosPluginManager;
import com.valriza.gui.SkinManager;
import com.valriza.util.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.SdkServer;
import stubs.server.StubServer;

/**
 * The SDK's core as the game starts it: CocopayProxy.initialize with the bound service, then the
 * jobs that run on it, against the SDK server stand-in named in test_config.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class ValriZaApiTest {

    private StubServer server;
    private Activity activity;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * init[0] and init[1] record onInitStart and onInitFinished; an array lets the anonymous
     * callback set them.
     */
    private final boolean[] init = new boolean[2];

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // one process per run on a device: no theme download left over from an earlier test
        Field skins = SkinManager.class.getDeclaredField("instance");
        skins.setAccessible(true);
        // Nulls SkinManager's static instance so that a theme left by an earlier test is not
        // reused.
        skins.set(null, null);
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ValriZaService service = Robolectric.buildService(ValriZaService.class).create().get();
        // Makes bindService for ValriZaService deliver this service's binder, so initialize can
        // bind in the test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ValriZaService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private void initialize() throws Exception {
        CocopayProxy.initialize(activity, new ValriZaCallback() {
            public void onInitStart() { init[0] = true; }
            public void onInitFinished() { init[1] = true; }
        });
        // Returns only after onInitFinished has run, and fails when the wait limit passes first.
        until(() -> init[1]);
    }

    @Test
    public void initChannelAndExitReachTheServer() throws Exception {
        initialize();
        assertTrue(init[0]);
        // emu_pay comes back from the init settings as the string false.
        assertEquals("false", ModuleSwitch.getInstance().get("emu_pay"));
        assertEquals("10000", CocopayProxy.getChannelId(activity));

        final boolean[] exited = new boolean[1];
        CocopayProxy.exit(activity, new ValriZaExitCallback() {
            public void onExit() { exited[0] = true; }
        });
        // exit calls back synchronously, but its report to /exit is sent later, hence the wait.
        assertTrue(exited[0]);
        until(() -> server.received("/exit").size() == 1);
        Map<String, String> exit = StubServer.form(server.received("/exit").get(0).bodyText());
        // interval must equal exittime minus entertime; for example, enter 1000 and exit 4000 give
        // 3000.
        assertEquals(Long.parseLong(exit.get("exittime")) - Long.parseLong(exit.get("entertime")),
                Long.parseLong(exit.get("interval")));
        // appinfo is a JSON string held inside a single form field.
        assertEquals("100001", new JSONObject(exit.get("appinfo")).getString("app_id"));
    }

    @Test
    public void event0001BringsTheCustomThemeAndEventsUpload() throws Exception {
        initialize();
        // The theme job stores its settings in this preferences file.
        SharedPreferences prefs = activity.getSharedPreferences("two_confirmation_config", 0);
        final File theme = themeFile();
        // Waits until the skin manager has opened the downloaded theme at the expected file path.
        until(() -> SkinManager.getInstance().getZipFile() != null
                && theme.getPath().equals(SkinManager.getInstance().getZipFile().getName()));
        // The stored md5 matches the server's theme, and checkMd5 below checks the file on disk
        // against it.
        assertEquals(SdkServer.themeMd5(), prefs.getString("md5", null));
        assertEquals("0", prefs.getString("two_confirmation_pay", null));
        assertEquals("1", prefs.getString("two_confirmation_back", null));
        assertTrue(prefs.getString("url", "").endsWith("/customtheme.co"));
        assertTrue(com.valriza.Config.checkMd5(activity, theme));

        // The upload is sent in the background; the form's eid field carries the event id.
        EventHandler.getInstance().uploadEvent(new EventEntry("0001", "{\"shown\":\"1\"}"));
        until(() -> server.received("/uploadEvent").size() == 1);
        assertEquals("0001", StubServer.form(server.received("/uploadEvent").get(0).bodyText()).get("eid"));
    }

    @Test
    public void pluginsThatCannotBeMadeOrHaveNoMccmncAreSkipped() throws Exception {
        initialize();
        CocosPluginManager plugins = ValriZaApi.getInstance().getPluginManager();
        // The plugin class has no no-argument constructor, so no plugin can be made for id 900.
        plugins.addEntry(new CocosPluginEntry("pay", "cu", NoDefaultConstructor.class.getName(),
                null, null, 900, false, false));
        // Startup with mccmnc 46001 skips the entry, and getPlugin(900) then returns null instead
        // of startup failing.
        plugins.startupPlugins("46001");
        assertNull(plugins.getPlugin(900));
        // Drains the loopers so that work posted by startupPlugins runs within this test.
        idle();
    }

    /**
     * The only constructor takes an argument, so creating the plugin with no arguments fails.
     */
    public static class NoDefaultConstructor extends CocosPlugin {
        public NoDefaultConstructor(String arg) {}
    }

    @Test
    @Config(application = ValriZaApp.class)
    public void valriZaAppInstallsTheBillingJarAndInitsUnicom() {
        // With @Config the application is ValriZaApp, whose creation installs the billing jar and
        // gives Utils its init context.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ValriZaApp);
        assertEquals("mmbilling.3.1.8.jar.protected.jar", DexHelper.installedJar(app));
        assertEquals(app, Utils.getInstances().getInitContext());
    }

    private File themeFile() {
        // Points at the custom theme file under layout/ plus the package name.
        return new FileUtil(activity, "layout/" + activity.getPackageName() + File.separator)
                .getFile(SkinManager.CUSTOM_THEME_FILE);
    }

    private void until(BooleanSupplier done) throws Exception {
        // Up to 1500 rounds of 10 ms each, about 15 seconds plus idle time, before the final
        // assert fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Drains only live threads named work_thread; loopers of finished threads and of other
            // threads are left alone.
            if (looper.getThread().isAlive() && "work_thread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
