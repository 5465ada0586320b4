package com.valriza.util;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valriza.HttpClient;
import com.valriza.LogTag;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;

/**
 * Network time from the Date header of the SDK server's answer. Until a sync succeeds the
 * device clock is used.
 */
public class TimeSync {
    private static final String HOST = "http://journal.sdk-host.example";
    private static final String PATH = "/api/sdk/time";
    private static TimeSync sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mSynced;
    private volatile long mOffset;
    private boolean mSyncing;

    public static synchronized TimeSync getInstance() {
        if (sInstance == null) {
            sInstance = new TimeSync();
        }
        return sInstance;
    }

    /**
     * Asks the server for its time; the request starts from the main looper.
     */
    public synchronized void sync() {
        if (mSyncing) {
            return;
        }
        mSyncing = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpClient.get(null, HOST, PATH, null, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        long serverTime = parseDate(headers);
                        if (serverTime > 0) {
                            mOffset = serverTime - System.currentTimeMillis();
                            mSynced = true;
                            LogTag.debug("[TimeSync] offset: %dms", mOffset);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body,
                            Throwable error) {
                        LogTag.verbose("[TimeSync] sync fail[%d]", statusCode);
                    }

                    @Override
                    public void onFinish() {
                        synchronized (TimeSync.this) {
                            mSyncing = false;
                        }
                    }
                });
            }
        });
    }

    public long getNetworkTime() {
        return mSynced ? System.currentTimeMillis() + mOffset : System.currentTimeMillis();
    }

    public void onNetworkChanged() {
        if (!mSynced) {
            sync();
        }
    }

    private static long parseDate(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                if ("Date".equalsIgnoreCase(header.getName())) {
                    try {
                        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                                .parse(header.getValue()).getTime();
                    } catch (Exception e) {
                        LogTag.verbose("[TimeSync] date error: " + e);
                    }
                }
            }
        }
        return 0;
    }
}
