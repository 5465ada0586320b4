/*
 * Fetches a custom theme file over HTTP in the background, checks it against an expected MD5 and
 * installs it under a per-package layout folder. doInBackground takes the URL and the MD5 as its
 * two parameters and resolves the app info and storage folder. download then streams the body to a
 * temp file, verifies it, copies it to customtheme.co, records the encrypted MD5 in the theme XML
 * and notifies the listener. The listener and app info should be set before the task is executed;
 * cancelling stops the copy mid-stream.
 */
package com.valriza.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valriza.IAppInfo;
import com.valriza.LogTag;
import com.valriza.ThemeXmlParser;
import com.valriza.framework.CocosInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 存在动态自定义界面 需要从服务器下载
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * 下载完成以后的回调
     */
    public interface DownloadListener {
        void onDownloadComplete();
    }

    private static final int BUFFER_SIZE = 1024 * 8;
    private static final String KEY = "YOUR_AES_KEY";
    /**
     * Optional; when set, it supplies the activity as context, and the app info if none was given.
     */
    private CocosInterface ccInc;

    private FileUtil mFileUtil;
    private DownloadListener mDownloadListener;
    private Context mContext;
    private IAppInfo appInfo;

    public void setAppInfo(IAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.mDownloadListener = downloadListener;
    }

    public DownloadTask(Context context){
        mContext = context;
    }

    public DownloadTask(CocosInterface ccInc){
        this(ccInc.getActivity());
        this.ccInc = ccInc;
    }

    @Override
    protected String doInBackground(String... params) {
        // An app info set through setAppInfo takes precedence over the one from ccInc.
        if (ccInc != null && appInfo == null) {
            appInfo = ccInc.getAppInfo();
        }

        // Without app info nothing is downloaded; the task returns null either way.
        if (appInfo != null) {
            mFileUtil = new FileUtil(mContext, "layout/" + appInfo.getPackage() + File.separator);
            File downloadFile = mFileUtil.getFile("customtheme.co");
            // params[0] is the URL and params[1] is the expected MD5; fewer than two params throws
            // an ArrayIndexOutOfBoundsException.
            download(mContext, params[0], params[1], downloadFile);
        }

        return null;
    }

    private void copyStream(InputStream in, OutputStream out) throws Exception {
        copyStream(in, out, new byte[BUFFER_SIZE], BUFFER_SIZE);
    }

    private void copyStream(InputStream in, OutputStream out, byte[] buffer, int size) throws Exception {
        try {
            int len = -1;
            while ((len = in.read(buffer, 0, size)) != -1) {
                // On cancel the method returns without flushing, and the finally block still
                // closes both streams, leaving a partial file behind.
                if (isCancelled()) {
                    in.close();
                    return;
                }
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
    }

    private void download(Context context, String downloadUrl, String md5, File downloadFile) {
        LogTag.debug("download(): url=%s, md5=%s, output=%s", downloadUrl, md5,
                downloadFile);
        HttpURLConnection httpConn = null;
        File tempFile = null;
        boolean downloadSuccess = false;

        try {
            URL url = new URL(downloadUrl.trim());
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.connect();

            // Any other status, such as a redirect or 404, skips all work and only runs the
            // cleanup in finally.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedInputStream bis = new BufferedInputStream(httpConn
                        .getInputStream());

                tempFile = File.createTempFile("download", ".tmp", mFileUtil.getFilePath());
                OutputStream os = new BufferedOutputStream(new FileOutputStream(
                        tempFile));

                copyStream(bis, os);

                LogTag.debug("temp file "
                        + tempFile
                        + " md5: "
                        + MD5.getFileMD5(tempFile));

                // The comparison uses equals, so md5 must match the exact case and format of
                // MD5.getFileMD5. A null md5 throws and is logged by the catch.
                if (md5.equals(MD5.getFileMD5(tempFile))) {
                    bis = new BufferedInputStream(new FileInputStream(tempFile));
                    os = new BufferedOutputStream(new FileOutputStream(
                            downloadFile));
                    // The verified temp file is copied again into the final file rather than
                    // renamed; the temp file is then deleted in finally.
                    copyStream(bis, os);

                    if (downloadFile.exists()) {
                        downloadSuccess = true;
                        LogTag.info("Custom theme download success.");
                    } else {
                        downloadSuccess = false;
                        LogTag.info("Custom theme download fail. output exists: %b, canwrite: %b",
                                downloadFile.exists(),
                                downloadFile.canWrite());
                    }
                } else {
                    downloadSuccess = false;
                }

                if (downloadSuccess) {
                    ThemeXmlParser themeXML = new ThemeXmlParser(context);

                    // With no stored MD5, the theme XML is created fresh with a theme_md5 entry;
                    // otherwise only its MD5 is updated. Either way the value is stored encrypted
                    // with KEY.
                    if (TextUtils.isEmpty(themeXML.getMd5())) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("theme_md5",
                                PBAESUtils.encrypt(KEY, md5));
                        themeXML.createXml(map);
                    } else {
                        themeXML.setMd5(PBAESUtils.encrypt(KEY, md5));
                    }

                    if (mDownloadListener != null) {
                        // Called on the background thread, not the UI thread, because download
                        // runs inside doInBackground.
                        mDownloadListener.onDownloadComplete();
                    }
                }
            }
        } catch (Exception e) {
            // Network, file and encryption errors all end here, and the listener is not called.
            LogTag.verbose("create file error: " + e);
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }

            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }
}
