/*
 * Records uncaught exceptions as JSON files before the process goes down. One eagerly created
 * instance is registered as the default handler by init. When a thread dies, uncaughtException
 * saves the exception text, a trimmed stack, the crash time and, if an interface was supplied, app
 * details to a new file in the log directory. It then either passes the throwable to the handler
 * that was active when the class loaded or ends the process.
 */
package com.valriza;

import android.app.Activity;
import android.content.Context;

import com.valriza.framework.CocosInterface;
import com.valriza.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CocosCrashHandler implements Thread.UncaughtExceptionHandler {

    // 系统默认的UncaughtException处理类
    private final static Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    private static CocosCrashHandler sHandler = new CocosCrashHandler();

    /**
     * 20 stack frames; deeper frames are dropped from the saved trace.
     */
    private static final int MAX_LOG_SIZE = 20;

    // 用于格式化日期,作为日志文件名的一部分
    private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Set by init; it locates the log directory through FileUtil and decides at crash time whether
     * the process is killed.
     */
    private Context mContext;
    
    /**
     * Optional and set only through init(CocosInterface); while it is null the crash record has no
     * appinfo entry.
     */
    private CocosInterface ccInc;

    public static CocosCrashHandler getInstance() {
        return sHandler;
    }

    /**
     * Returns true only when the crash file was fully written. A null throwable or any save
     * failure gives false, which lets uncaughtException fall back to the earlier handler.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        
        boolean bRet = false;
        try {
            saveCrashInfo2File(ex);
            bRet = true;
        } catch (Exception e) {
            LogTag.verbose("saveCrashInfo2File error: " + e);
        }

        return bRet;
    }
    
    /**
     * Builds one JSON object with the keys exception, sdkversion, crashtime and, when ccInc is
     * set, appinfo (a nested object stored as its string form), then writes it to a new file. The
     * name joins local time and epoch milliseconds, as crash-<yyyy-MM-dd-HH-mm-ss>-<millis>, so
     * two crashes in the same second still get different names unless they share the millisecond.
     */
    private void saveCrashInfo2File(Throwable ex) throws Exception {
        JSONObject json = new JSONObject();
        StringBuffer sb = new StringBuffer();
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        
        try {
            printWriter.println(ex.toString());
            int i = 0;
            // The toString line is written first, then at most MAX_LOG_SIZE frames; for a 35-frame
            // trace, frames 1 to 20 are kept.
            for (StackTraceElement trace : ex.getStackTrace()) {
            	i++;
            	if (i > MAX_LOG_SIZE) {
            		break;
            	}
            	
            	printWriter.println(trace.toString());
            }
            
            printWriter.flush();
            
            Config.putJsonDataSafed(json, "exception", sb.append(writer.toString()));
        } finally {
            printWriter.close();
            writer.close();
        }
        
        Config.putJsonDataSafed(json, "sdkversion", Config.SDK_VERSION);
        
        long timestamp = System.currentTimeMillis();
        String time = formatter.format(new Date());
        String fileName = "crash-" + time + "-" + timestamp;
        
        Config.putJsonDataSafed(json, "crashtime", String.valueOf(timestamp));
        
        if (ccInc != null) {
            JSONObject jsonApp = new JSONObject();
            IAppInfo app = ccInc.getAppInfo();
            Config.putJsonDataSafed(jsonApp, "app_id", app.getAppId());
            Config.putJsonDataSafed(jsonApp, "app_channel", app.getAppChannel());
            Config.putJsonDataSafed(jsonApp, "app_version", app.getAppVersion());
            Config.putJsonDataSafed(jsonApp, "province", app.getProvince());
            
            Config.putJsonDataSafed(json, "appinfo", jsonApp.toString());
        }
        
        File f = new FileUtil(mContext, Config.LOG_DIR).getFile(fileName, true);
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(json.toString().getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Registers this instance for the whole process, so it must run before a crash for anything to
     * be recorded. Calling it again replaces the context but leaves sDefaultHandler unchanged.
     */
    public void init(Context context) {
        mContext = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    /**
     * Stores the interface first so app info is available when a crash is saved, then registers
     * with its activity as the context.
     */
    public void init(CocosInterface ci) {
    	ccInc = ci;
    	init(ci.getActivity());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogTag.error("uncaughtException()", ex);
        // Falls back to the previous handler only when saving failed. After a successful save, an
        // Activity context that is not ValriZaService ends the process.
        if (!handleException(ex) && sDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            sDefaultHandler.uncaughtException(thread, ex);
        } else if (!(mContext instanceof ValriZaService) && 
                mContext instanceof Activity) {
            // Reached when the save succeeded or there is no earlier handler, and only for an
            // Activity context; other contexts just return from this method.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }
}
