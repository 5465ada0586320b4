/*
 * Stand-in for the WeChat SDK's BaseReq, a request WeChat sends to the app.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public abstract int getType();
}
