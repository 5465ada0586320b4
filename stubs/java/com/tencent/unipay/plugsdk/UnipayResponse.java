/*
 * Stand-in for Tencent Unipay's UnipayResponse: the answer to a purchase (resultCode 0 with payState
 * 0 is paid; resultCode 2 is a payment the player left unpaid).
 */
package com.tencent.unipay.plugsdk;

public class UnipayResponse {
    public int resultCode;
    public int payChannel;
    public int payState;
    public int provideState;
    public int realSaveNum;
    public String resultMsg = "";
    public String extendInfo = "";
}
