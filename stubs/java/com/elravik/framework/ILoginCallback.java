/*
 * Stand-in for the channel plugin framework's ILoginCallback: a login's result code and message.
 */
package com.elravik.framework;

public interface ILoginCallback {
    void onSuccessed(int result, String info);

    void onFailed(int result, String info);
}
