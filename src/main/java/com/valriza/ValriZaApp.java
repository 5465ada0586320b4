/*
 * Application subclass that prepares the bundled billing libraries: the protected billing jar is
 * installed as soon as the base context is attached, and a second payment SDK is initialised in
 * onCreate. Both helpers are static and package-visible so other code in the package can call them
 * too. Each logs and swallows any failure, including a library class or method absent at runtime.
 */
package com.valriza;

import android.app.Application;
import android.content.Context;

import com.secneo.sdkp.DexHelper;
import com.unicom.dcLoader.Utils;

public class ValriZaApp extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // The jar is installed here, before onCreate runs, so its classes are available by the
        // time initUnicomSdk is called.
        super.attachBaseContext(base);
        installBillingJar(this);
    }

    /**
     * 加载jar包. Also the SDK's application init for apps with an Application of their own
     * (CocopayProxy.initializeOnApplication).
     */
    static void installBillingJar(Context context) {
        try {
            DexHelper.install(context, "mmbilling.3.1.8.jar.protected.jar");
        } catch (NoClassDefFoundError e) {
            LogTag.verbose("install error: " + e);
        } catch (NoSuchMethodError e) {
            LogTag.verbose("install error: " + e);
        } catch (Exception e) {
            LogTag.verbose("install error: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogTag.debug("call ValriZaApp onCreate");
        initUnicomSdk(this);
    }

    static void initUnicomSdk(Context context) {
        try {
            // The listener only logs the result of initialisation.
            Utils.getInstances().initSDK(context, new Utils.UnipayPayResultListener() {
                @Override
                public void PayResult(String code, int flag, int flag1, String error) {
                    LogTag.debug("call Uni initSDK PayResult(): code=" + code + 
                            ", flag=" + flag + ", flag1=" + flag1 + ", error=" + error);
                }
            });
        } catch (NoClassDefFoundError e) {
            LogTag.verbose("initSDK error: " + e);
        } catch (NoSuchMethodError e) {
            LogTag.verbose("initSDK error: " + e);
        } catch (Exception e) {
            LogTag.verbose("initSDK error: " + e);
        }
    }
}
