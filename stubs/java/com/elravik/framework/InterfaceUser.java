/*
 * Stand-in for the channel plugin framework's InterfaceUser: what a user (login) plugin offers the
 * game. Action result codes: 0 init succeeded, 1 init failed, 2 logged in, 5 login failed,
 * 6 login cancelled.
 */
package com.elravik.framework;

public interface InterfaceUser {
    void login();

    boolean isLogined();

    String getUserID();

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    void setDebugMode(boolean bDebug);
}
