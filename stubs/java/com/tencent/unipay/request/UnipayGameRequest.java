/*
 * Stand-in for Tencent Unipay's UnipayGameRequest: a game-coin purchase request.
 */
package com.tencent.unipay.request;

public class UnipayGameRequest {
    public String offerId = "";
    public String openId = "";
    public String openKey = "";
    public String sessionId = "";
    public String sessionType = "";
    public String zoneId = "";
    public String pf = "";
    public String pfKey = "";
    public String acctType = "";
    public String saveValue = "";
    public boolean isCanChange = false;
    public byte[] resData = null;
}
