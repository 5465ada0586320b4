/*
 * Stand-in for Tencent MSDK's MsdkBaseInfo: the app's ids and keys given to WGPlatform.Initialized.
 */
package com.tencent.msdk.api;

public class MsdkBaseInfo {
    public String qqAppId = "";
    public String qqAppKey = "";
    public String wxAppId = "";
    public String msdkKey = "";
    public String offerId = "";
}
