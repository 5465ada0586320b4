/*
 * Keeps the difference between the server's clock and the device clock, and adds it to the device
 * time on request. sync posts a GET to the main looper. A successful answer whose body parses as a
 * long sets the offset and then the synced flag. getNetworkTime falls back to the bare device
 * clock until the first success, and onNetworkChanged simply syncs again.
 */
package com.valriza.util;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valriza.HttpClient;
import com.valriza.LogTag;

import org.apache.http.Header;

/**
 * Network time: the SDK server's clock (milliseconds, the body of its time answer). Until a
 * sync succeeds the device clock is used.
 */
public class TimeSync {
    private static final String HOST = "https://journal.sdk-host.example";
    private static final String PATH = "/api/sdk/time";
    private static TimeSync sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mSynced;
    /**
     * Both fields are volatile because the response callback writes them and any thread may read
     * them. The offset is written before the flag, so a reader that sees the flag also sees that
     * offset.
     */
    private volatile long mOffset;

    public static synchronized TimeSync getInstance() {
        if (sInstance == null) {
            sInstance = new TimeSync();
        }
        return sInstance;
    }

    /**
     * Asks the server for its time; the request starts from the main looper.
     */
    public void sync() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpClient.get(null, HOST, PATH, null, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        try {
                            // A server time of 1,000,500 against a device time of 1,000,000 gives
                            // an offset of +500 ms; a bad body keeps the previous offset and flag.
                            mOffset = Long.parseLong(new String(body).trim())
                                    - System.currentTimeMillis();
                            mSynced = true;
                            LogTag.debug("[TimeSync] offset: %dms", mOffset);
                        } catch (Exception e) {
                            LogTag.verbose("[TimeSync] time error: " + e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body,
                            Throwable error) {
                        LogTag.verbose("[TimeSync] sync fail[%d]", statusCode);
                    }
                });
            }
        });
    }

    public long getNetworkTime() {
        return mSynced ? System.currentTimeMillis() + mOffset : System.currentTimeMillis();
    }

    public void onNetworkChanged() {
        sync();
    }
}
