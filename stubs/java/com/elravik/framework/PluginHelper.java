/*
 * Stand-in for the channel plugin framework's PluginHelper: the developer info (read from the
 * plain asset elravik_developer_info.properties: the framework's server address, debug mode, the
 * plugins to create and each plugin's keys), logging, the network check and the framework's HTTP
 * calls (form posts answered on the main thread).
 */
package com.elravik.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class PluginHelper {

    private static final String LOG_TAG = "PluginHelper";
    private static final String DEVELOPER_INFO = "elravik_developer_info.properties";
    private static Hashtable<String, String> sParamsInfo = null;

    /** The developer info, read once per game start. */
    public static Hashtable<String, String> getParamsInfo() {
        if (sParamsInfo == null) {
            sParamsInfo = new Hashtable<String, String>();
            try {
                InputStream is = PluginWrapper.getContext().getAssets().open(DEVELOPER_INFO);
                Properties properties = new Properties();
                properties.load(is);
                is.close();
                for (String key : properties.stringPropertyNames()) {
                    sParamsInfo.put(key, properties.getProperty(key));
                }
            } catch (Exception e) {
                LogE(LOG_TAG, "read " + DEVELOPER_INFO + " fail", e);
            }
        }
        return sParamsInfo;
    }

    static void reloadParamsInfo() {
        sParamsInfo = null;
    }

    public static boolean getDebugModeStatus() {
        return "true".equals(getParamsInfo().get("ElraVikDebugMode"));
    }

    public static boolean networkReachable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    /** A plugin's post to the address its params name in server_url. */
    public static void pluginHttp(Context context, Hashtable<String, String> params, SdkHttpListener listener) {
        httpPost(params.get("server_url"), params, listener);
    }

    /** The framework server's address for the path. */
    static String serverUrl(String path) {
        return getParamsInfo().get("ElraVikServer") + path;
    }

    /** Posts params as a form; the answer (or onError for no answer or a status other than 200) comes on the main thread. */
    static void httpPost(final String url, final Hashtable<String, String> params, final SdkHttpListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            bos.write(buf, 0, len);
                        }
                        is.close();
                        response = bos.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    LogE(LOG_TAG, "httpPost " + url + " fail", e);
                }
                final String answer = response;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            LogD(LOG_TAG, "httpPost " + url + " answer:" + answer);
                        } else if (answer == null) {
                            listener.onError();
                        } else {
                            listener.onResponse(answer);
                        }
                    }
                });
            }
        }).start();
    }
}
