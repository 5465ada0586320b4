/*
 * Stand-in for Tencent MSDK's LoginRet: a login record or login result (flag 0 is a valid login).
 */
package com.tencent.msdk.api;

import java.util.Vector;

import com.tencent.msdk.consts.EPlatform;

public class LoginRet {
    public int flag = -1;
    public String desc = "";
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public int platform = EPlatform.ePlatform_None.val();
    public Vector<TokenRet> token = new Vector<TokenRet>();

    /** The access token of the login's platform (type 1 for QQ, 3 for WeChat), or "". */
    public String getAccessToken() {
        int type = platform == EPlatform.ePlatform_Weixin.val() ? 3 : 1;
        for (TokenRet tr : token) {
            if (tr.type == type) {
                return tr.value;
            }
        }
        return "";
    }

    void copyTo(LoginRet ret) {
        ret.flag = flag;
        ret.desc = desc;
        ret.open_id = open_id;
        ret.pf = pf;
        ret.pf_key = pf_key;
        ret.platform = platform;
        ret.token = new Vector<TokenRet>(token);
    }
}
