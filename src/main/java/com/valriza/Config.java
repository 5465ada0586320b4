/*
 * Holds constants shared by the SDK, such as file names, action names and directory names, plus a
 * few static helpers: a file checksum check, null-tolerant JSON get and put, and a dotted version
 * comparison.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import com.valriza.util.MD5;
import com.valriza.util.PBAESUtils;

import java.io.File;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class Config {

    /** application等待时间 */
    public static final int APP_WAITING_INTERVAL = 60000 * 2;

    /** 数据库配置文件名 */
    public static final String DATABASE_NAME = "punchbox";
    
    /** 省份限制配置文件名称 */
    public static final String CHANNEL_RESTRICT_CONFIG = "ch_restrict.xml";
    
    /** 插件xml文件名 */
    public static final String PLUGINS = "plugins.xml";
    
    /** 移动、联通计费点mater文件 */
    public static final String ITEM_MAPPER = "ItemMapper.xml";
    
    /** 联通（小窗）计费点mater文件 */
    public static final String TINY_ITEM_MAPPER = "tiny_itemmapper.xml";
    
    /** 联通月包激活接口 */
    public static final String ACTION_GET_ACTIVATE_MONTHLY = "get_activate_monthly";

    /** 计费调用初始化 */
    public static final String ACTION_INIT_SDK = "init_sdk";
    
    /** 计费调用 */
    public static final String ACTION_DO_PAYMENT = "do_payment";
    
    public static final String ACTION_ENTER_GAME = "enter_game";
    
    public static final String ACTION_EXIT_GAME = "exit_game";
    
    /** 测试环境运营商编码 */
    public static final String OPERATOR_DEBUG = "99999";
    
    /** 上线运营商编码 */
    public static final String OPERATOR_ONLINE = "000000";
    
    public static final double PAYMENT_SUM = 30.0;
    
    /**
     * LOG_DIR and the other directory names end with a slash, so a file name appended directly
     * forms a path.
     */
    public static final String ROOT_FOLDER = "Android/data/com.valriza/";
    
    public static final String LOG_DIR = "log/";
    
    public static final String LAYOUT_DIR = "layout/";
    
    public static final String DATA_DIR = "data/";
    
    public static final String DB_DIR = "db/";
    
    public static final int MEMORY_LOG_FILE_MAX_SIZE = 100 * 1024;
    
    /** SDK版本号 */
    public static final String SDK_VERSION = "2.2.0";
    
    /**
     * md5验证
     */
    public static boolean checkMd5(Context context, File f) {
        // Either step failing leaves its value null and the result false; it is true only when the
        // file's MD5 equals the decrypted reference taken from the theme XML.
        String md5 = null;
        try {
            md5 = MD5.getFileMD5(f);
        } catch (Exception e) {}
        
        ThemeXmlParser xmlParser = new ThemeXmlParser(context);
        String standardMd5 = null;
        try {
            standardMd5 = PBAESUtils.decrypt("YOUR_AES_KEY", xmlParser.getMd5());
        } catch (Exception e) {}
        
        return md5 != null && md5.equals(standardMd5);
    }
    
    /**
     * 获取json数据
     */
    public static String getJsonDataSafed(JSONObject json, String key) {
        // Returns an empty string, never null, when the key is missing, holds JSON null, or
        // reading fails; non-string values come back in their string form.
        String s = "";
        try {
            if (json.has(key) && !json.isNull(key)) {
                s = json.getString(key);
            }
        } catch (Exception e) {
            LogTag.verbose("getJsonDataSafed error: " + e);
        }
        
        return s;
    }
    
    /**
     * 保存json数据
     */
    public static void putJsonDataSafed(JSONObject json, String key, Object value) {
        // Never overwrites: a key already present keeps its first value and a null value is
        // skipped, so each key is set once.
        try {
            if (!json.has(key) && value != null) {
                json.put(key, value);
            }
        } catch (Exception e) {
            LogTag.verbose("putJsonDataSafed error: " + e);
        }
    }
    
    /**
     * 对比版本号
     * 
     * @param verA
     *           版本号A
     * @param verB
     *           版本号B
     * @return
     *         如果返回值=1，则版本号A>版本号B；
     *         如果返回值=0，则版本号A=版本号B；
     *         如果返回值=-1，则版本号A<版本号B；
     *         异常返回值=-2
     */
    
    public static int versionCompare(String verA, String verB) {
        
        // -2 is returned only for a null or empty argument; every other input gives -1, 0 or 1.
        int result = -2;
        
        if (TextUtils.isEmpty(verA) || TextUtils.isEmpty(verB)) {
            return result;
        }

        StringTokenizer st = new StringTokenizer(verA, ".");
        String[] partsA = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            partsA[i] = st.nextToken();
            i++;
        }

        st = new StringTokenizer(verB, ".");
        String[] partsB = new String[st.countTokens()];
        i = 0;
        while (st.hasMoreTokens()) {
            partsB[i] = st.nextToken();
            i++;
        }

        // Compares over the longer list; a missing or non-numeric part counts as 0, so 1.0 equals
        // 1 and 1.a equals 1.0.
        int length = partsA.length >= partsB.length ? partsA.length
                : partsB.length;

        int partA, partB;
        for (i = 0; i < length; i++) {
            partA = 0;
            partB = 0;
            try { partA = Integer.valueOf(partsA[i]); } catch (Exception e) { }
            try { partB = Integer.valueOf(partsB[i]); } catch (Exception e) { }
            // Parts compare as numbers, not text: for 1.2 against 1.10 the second parts give 2 <
            // 10, so the result is -1.
            if (partA > partB) {
                result = 1;
                return result;
            } else if (partA < partB) {
                result = -1;
                return result;
            }
        }

        return 0;
    }
}
