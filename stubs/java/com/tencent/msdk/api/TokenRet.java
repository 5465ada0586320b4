/*
 * Stand-in for Tencent MSDK's TokenRet: one token of a login record (type 1 QQ access token,
 * 2 QQ pay token, 3 WeChat access token).
 */
package com.tencent.msdk.api;

public class TokenRet {
    public int type;
    public String value = "";

    public TokenRet() {
    }

    public TokenRet(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
