package com.valriza.gui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valriza.Config;
import com.valriza.IAppInfo;
import com.valriza.LogTag;
import com.valriza.framework.CocosInterface;
import com.valriza.util.ClassUtil;
import com.valriza.util.DownloadTask;
import com.valriza.util.FileUtil;
import com.valriza.util.MD5;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 这个类管理您设计的自定义的界面，如果你不需要实现自定义界面，
 * 请不必在意这个类和 IConfirmSkin IPaySkin IPayConfirmSkin.
 */
public class SkinManager implements DownloadTask.DownloadListener {
    /**
     * IPaySkin 类型
     */
    public static final int TYPE_PAY = 1;
    /**
     * IConfirmSkin 类型
     */
    public static final int TYPE_CONFIRM = 2;
    /**
     * IPayConfirmSkin 类型
     */
    public static final int TYPE_PAY_CONFIRM = 3;
    private static final String PAY_LAYOUT_CLASS = "com.valriza.gui.CustomPaymentLayout";
    private static final String CONFIRM_LAYOUT_CLASS = "com.valriza.gui.CustomConfirmLayout";
    private static final String PAY_CONFIRM_LAYOUT_CLASS = "com.valriza.gui.CustomPayConfirmLayout";
    private static final String LAYOUT_JAR = "customtheme.jar";
    public static final String PAY_SKIN_CLASS = "com.valriza.gui.skin.CustomPaySkin";
    /**
     * 默认 confirmation class
     */
    public static final String CONFIRM_SKIN_CLASS = "com.valriza.gui.skin.CustomConfirmSkin";
    /**
     * 默认 IPayConfirmSkin class
     */
    public static final String PAY_CONFIRM_SKIN_CLASS = "com.valriza.gui.skin.CustomPayConfirmSkin";
    /**
     * "customtheme.co"
     */
    public static final String CUSTOM_THEME_FILE = "customtheme.co";
    /**
     * 皮肤是否加载过
     */
    public static boolean isLoad = false;
    private final Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
    private final SparseArray<PaymentLayoutModel> layoutModel = new SparseArray<PaymentLayoutModel>();
    private final SparseArray<ICustomSkin> skins = new SparseArray<ICustomSkin>();
    private final SparseArray<PaymentLayoutModel> layouts = new SparseArray<PaymentLayoutModel>();
    private ClassLoader classLoader;
    private String paySkinClass;
    private String payConfirmSkinClass;
    private String confirmSkinClass;
    private PaymentLayoutModel mLayoutModel;
    private Context mContext;
    private ZipFile zipFile;
    private DownloadTask mDownloadTask;
    private CocosInterface ccInc;
    private static SkinManager instance = null;

    private SkinManager() {
    }

    /**
     * 获取 SDK 自定义主题 manager，以方便每次支付获取一致的主题
     *
     * @return GUI manager 主题实例
     */
    public static SkinManager getInstance() {
        if (instance == null) {
            synchronized (SkinManager.class) {
                if (instance == null) {
                    instance = new SkinManager();
                }
            }
        }

        return instance;
    }

    /**
     * 获取圆角默认 IPaySkin.
     *
     * @return IPaySkin
     */
    public ICustomSkin getPaySkin() {
        ICustomSkin tmp = skins.get(TYPE_PAY);

        if (tmp == null) {
            String className = PAY_SKIN_CLASS;

            if (!TextUtils.isEmpty(paySkinClass) && !paySkinClass.equals(PAY_SKIN_CLASS)) {
                className = paySkinClass;
                addClassMap(classLoader, className);
            }

            try {
                tmp = (ICustomSkin) getClassMapValue(className).newInstance();
                skins.put(TYPE_PAY, tmp);
            } catch (Exception e) {
                LogTag.verbose("getPaySkin error: " + e);
            }
        }

        return tmp;
    }

    /**
     * 获取 IConfirmSkin 圆角默认.
     *
     * @return IConfirmSkin
     */
    public ICustomSkin getConfirmSkin() {
        ICustomSkin tmp = skins.get(TYPE_CONFIRM);

        if (tmp == null) {
            String className = CONFIRM_SKIN_CLASS;

            if (!TextUtils.isEmpty(confirmSkinClass)
                    && !confirmSkinClass.equals(CONFIRM_SKIN_CLASS)) {
                className = confirmSkinClass;
                addClassMap(classLoader, className);
            }

            try {
                tmp = (ICustomSkin) getClassMapValue(className).newInstance();
                skins.put(TYPE_CONFIRM, tmp);
            } catch (Exception e) {
                LogTag.verbose("getConfirmSkin error: " + e);
            }
        }

        return tmp;
    }

    /**
     * 获取默认 IPayConfirmSkin.
     *
     * @return IPayConfirmSkin
     */
    public ICustomSkin getPayConfirmSkin() {
        ICustomSkin tmp = skins.get(TYPE_PAY_CONFIRM);

        if (tmp == null) {
            String className = PAY_CONFIRM_SKIN_CLASS;

            //实例化自定义界面类对象
            if (!TextUtils.isEmpty(payConfirmSkinClass)
                    && !payConfirmSkinClass.equals(PAY_CONFIRM_SKIN_CLASS)) {
                className = payConfirmSkinClass;
                addClassMap(classLoader, className);
            }

            try {
                tmp = (ICustomSkin) getClassMapValue(className).newInstance();
                skins.put(TYPE_PAY_CONFIRM, tmp);
            } catch (Exception e) {
                LogTag.verbose("getPayConfirmSkin error: " + e);
            }
        }

        return tmp;
    }

    /**
     * 获取 PaymentLayoutModel
     *
     * @return PaymentLayoutModel
     */
    public PaymentLayoutModel getPayLayout() {
        PaymentLayoutModel model = layouts.get(TYPE_PAY);

        if (model == null) {

            if ( !isLoad ) {
                LogTag.warn("getPayLayout class is not load, load again...");
                dyLoadSkin(mContext);
            }

            Class<?> clz = getClassMapValue(PAY_LAYOUT_CLASS);

            try {
                model = (PaymentLayoutModel) clz.newInstance();
                layouts.put(TYPE_PAY, model);
            } catch (Exception e) {
                LogTag.verbose("getPayLayout error: " + e);
            }
        }

        setmLayoutModel(model);
        return model;
    }

    /**
     * 获取 PaymentLayoutModel
     *
     * @return PaymentLayoutModel
     */
    public PaymentLayoutModel getConfrimLayout() {
        PaymentLayoutModel model = layouts.get(TYPE_CONFIRM);

        if (model == null) {

            if ( !isLoad ) {
                LogTag.warn("getConfrimLayout class is not load, load again...");
                dyLoadSkin(mContext);
            }

            Class<?> clz = getClassMapValue(CONFIRM_LAYOUT_CLASS);

            try {
                model = (PaymentLayoutModel) clz.newInstance();
                layouts.put(TYPE_CONFIRM, model);
            } catch (Exception e) {
                LogTag.verbose("getConfrimLayout error: " + e);
            }
        }

        setmLayoutModel(model);
        return model;
    }

    /**
     * 获取 PaymentLayoutModel
     *
     * @return PaymentLayoutModel
     */
    public PaymentLayoutModel getPayConfrimLayout() {
        PaymentLayoutModel model = layouts.get(TYPE_PAY_CONFIRM);

        if (model == null) {

            if ( !isLoad ) {
                LogTag.warn("getPayConfrimLayout class is not load, load again...");
                dyLoadSkin(mContext);
            }

            Class<?> clz = getClassMapValue(PAY_CONFIRM_LAYOUT_CLASS);

            try {
                model = (PaymentLayoutModel) clz.newInstance();
                layouts.put(TYPE_PAY_CONFIRM, model);
            } catch (Exception e) {
                LogTag.verbose("getPayConfrimLayout error: " + e);
            }
        }

        setmLayoutModel(model);
        return model;
    }

    /**
     * 获取自定义主题
     *
     * @param url  the url
     * @param md5  the md5
     */
    public void getCustomTheme(String url, String md5) {
        IAppInfo appInfo = null;
        if ((appInfo = ccInc.getAppInfo()) != null) {
            //先检查本地的自定义主题文件的md5是否一致
            String boundMD5 = null;
            FileUtil file = new FileUtil(ccInc.getActivity(),
                    "layout/" + appInfo.getPackage() + File.separator);
            /**
             * 1. 检查本地是否存在主题包
             * 2. 存在：比较md5和配置的md5是否一致
             * 3. 不一致：比较url和配置的url是否一致
             * 4. 不一致：直接下载
             */

            File themFile = file.getFile(CUSTOM_THEME_FILE);
            if (themFile.exists()) {
                try {
                    boundMD5 = MD5.getFileMD5(themFile);
                } catch (Exception e) {
                    LogTag.verbose("getFileMD5 error: " + e);
                }
            }

            if (TextUtils.isEmpty(boundMD5) || !boundMD5.equals(md5)) {
                    String config_url = ccInc.getSharedPreferences("two_confirmation_config", "url");
                    if (!TextUtils.isEmpty(config_url) && !config_url.equals(url)) {
                        file.deleteFile(file.getFile(CUSTOM_THEME_FILE));
                    }

                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5)) {
                        AsyncTask.Status status = mDownloadTask == null
                                ? AsyncTask.Status.PENDING : mDownloadTask.getStatus();

                        if (ccInc.inTestMode()) {
                            LogTag.debug("download task status: " + status);
                        }

                        if (status == AsyncTask.Status.PENDING) {
                            try {
                                if (mDownloadTask == null) {
                                    mDownloadTask = new DownloadTask(ccInc);
                                }

                                mDownloadTask.setDownloadListener(this);
                                mDownloadTask.execute(url, md5);
                            } catch (Exception e) {
                                LogTag.verbose("excute task error! task is PENDING");
                            }
                        } else if (status == AsyncTask.Status.FINISHED) {
                            // 每次完成后都得新new一个AsyncTask对象
                            mDownloadTask = new DownloadTask(ccInc);
                            mDownloadTask.setDownloadListener(this);

                            try {
                                // 如果RUNNING或者FINISHED,如果要执行一次新的任务，mDownloadTask的状态应该属于PENDING
                                mDownloadTask.execute(url, md5);
                            } catch (Exception e) {
                                LogTag.verbose("excute task error! task is FINISHED");
                            }
                        }
                    }
            }
        }
    }

    /**
     * 根据PaymentLayoutModel的子类的类名获取该子类的对象
     *
     * @return  PaymentLayoutModel
     */
    public PaymentLayoutModel getLayout(String className){
        if (className.equals(PAY_LAYOUT_CLASS)){
            return getPayLayout();
        }else if (className.equals(CONFIRM_LAYOUT_CLASS)){
            return getConfrimLayout();
        }else if (className.equals(PAY_CONFIRM_LAYOUT_CLASS)){
            return getPayConfrimLayout();
        }else {
            LogTag.verbose("The layout is not registed.");
            return null;
        }
    }

    private void addClassMap(ClassLoader dLoader, String className) {
        try {
            Class<?> mClz = getClassByName(dLoader, className);
            classMap.put(className, mClz);
        } catch (Exception e) {
            LogTag.verbose("addClassMap error: " + e);
        }
    }

    private Class getClassByName(ClassLoader dLoader, String name)
            throws ClassNotFoundException {
        Class clz = null;

        if (name != null) {
            clz = dLoader.loadClass(name);
        }

        return clz;
    }

    private Class getClassMapValue(String name) {
        Class clz = null;

        try {
            clz = classMap.get(name);
        } catch (Exception e) {
            LogTag.verbose("getClassMapValue error: " + e);
        }

        return clz;
    }

    private void dyLoadSkin(Context context) {
        long start = System.currentTimeMillis();
        InputStream inputStream = null;
        long end;

        try {
            File dexOutputDir = context.getDir("outdex", Context.MODE_PRIVATE);
            File checkDex = null;

            // false first time to load
            if (!dexOutputDir.exists()) {
                dexOutputDir.mkdirs();
            } else {
                File f = new File(LAYOUT_JAR);
                String dexName = f.getName().replace(".jar", ".dex");
                checkDex = new File(dexOutputDir, dexName);

                if (checkDex.exists()) {
                    checkDex.delete();
                }
            }

            FileUtil fu = new FileUtil(context, "layout/"
                    + context.getPackageName() + File.separator);
            File jar = fu.getFile(CUSTOM_THEME_FILE);

            if (jar.exists()) {
                if (Config.checkMd5(context, jar)) {
                    try {
                        LogTag.debug("open customtheme.co..." + jar.getPath());
                        if (zipFile != null) {
                            zipFile.close();
                        }
                        zipFile = new ZipFile(jar.getPath());
                        ZipEntry entry = zipFile.getEntry(LAYOUT_JAR);
                        inputStream = zipFile.getInputStream(entry);
                    } catch (Exception exp) {
                        LogTag
                                .verbose("Open customtheme.co error,your theme file may not a zip file." +
                                        "get assets paylayout.");
                        inputStream = context.getResources().getAssets().open(
                                "paylayout/" + LAYOUT_JAR);
                    }
                } else {
                    LogTag.warn("check md5 error & get assets paylayout");
                    inputStream = context.getResources().getAssets().open(
                            "paylayout/" + LAYOUT_JAR);
                }
            } else {
                inputStream = context.getResources().getAssets().open(
                        "paylayout/" + LAYOUT_JAR);
            }

            jar = ClassUtil.copyFile(context, inputStream, LAYOUT_JAR);

            if (jar != null) {

                if (classLoader == null) {
                    classLoader = new DexClassLoader(jar.getAbsolutePath(),
                            dexOutputDir.getAbsolutePath(), null,
                            context.getClassLoader());
                }

                addClassMap(classLoader, PAY_LAYOUT_CLASS);
                addClassMap(classLoader, CONFIRM_LAYOUT_CLASS);
                addClassMap(classLoader, PAY_CONFIRM_LAYOUT_CLASS);
                addClassMap(classLoader, PAY_SKIN_CLASS);
                addClassMap(classLoader, CONFIRM_SKIN_CLASS);
                addClassMap(classLoader, PAY_CONFIRM_SKIN_CLASS);
            }

            isLoad = true;
            end = System.currentTimeMillis();

            if (ccInc != null && ccInc.inTestMode()) {
                LogTag.debug("SkinManager dynamic load class from .co file completed cost: %dms",
                        (end - start));
            }
        } catch (Exception e) {
            LogTag.verbose("dyLoadSkin error: " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onDownloadComplete() {
        File lockFile = null;
        String lockName = ".lock";
        File base = FileUtil.getCacheDir(mContext);
        lockFile = new File(base, lockName);

        // 下载锁文件不存在时才重新加载皮肤
        if ( !lockFile.exists() ) {
            reloadSkin(mContext);
        }
    }

    /**
     * 重新设置各界面
     *
     * @param ctx {@link Context}
     */
    public void reloadSkin(Context ctx) {
        isLoad = false;
        mContext = ctx;
        classMap.clear();
        skins.clear();
        layouts.clear();
        layoutModel.clear();
        classLoader = null;

        dyLoadSkin(ctx);
    }

    /**
     * 重新设置各界面
     *
     * @param ci {@link CocosInterface}
     */
    public void reloadSkin(final CocosInterface ci) {
        this.ccInc = ci;
        ci.postMessage(new Runnable() {
            @Override
            public void run() {
                ci.postIdle(new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = ci.getActivity();
                        reloadSkin(ctx);
                    }
                });
            }
        }, true, 0);
    }

    public PaymentLayoutModel getmLayoutModel() {
        return mLayoutModel;
    }

    public void setmLayoutModel(PaymentLayoutModel mLayoutModel) {
        this.mLayoutModel = mLayoutModel;
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    /**
     * 设置 IPaySkin class name
     *
     * @param className IPaySkin class name
     */
    public void setPaySkinClass(String className) {
        this.paySkinClass = className;
    }

    /**
     * 完全迁移到{@link #setPaySkinClass}
     *
     * @param className
     */
    @Deprecated
    public void setPayLayoutClass(String className) {
        this.paySkinClass = className;
    }

    /**
     * 设置 IConfirmSkin class name
     *
     * @param className IConfirmSkin class name
     */
    public void setConfirmSkinClass(String className) {
        this.confirmSkinClass = className;
    }

    /**
     * {@link #setConfirmSkinClass} 完全迁移到
     *
     * @param className
     */
    @Deprecated
    public void setConfirmLayoutClass(String className) {
        this.confirmSkinClass = className;
    }

    /**
     * 设置 IPayConfirmSkin class name
     *
     * @param className IPayConfirmSkin class name
     */
    public void setPayConfirmSkinClass(String className) {
        this.payConfirmSkinClass = className;
    }
}
