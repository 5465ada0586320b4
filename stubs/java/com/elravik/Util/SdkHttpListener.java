/*
 * Stand-in for the channel plugin framework's SdkHttpListener: the answer of one of the
 * framework's HTTP calls, given on the main thread.
 */
package com.elravik.Util;

public interface SdkHttpListener {
    void onResponse(String response);

    void onError();
}
