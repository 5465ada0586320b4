/*
 * Stand-in for Tencent MSDK's EPlatform: the login platforms.
 */
package com.tencent.msdk.consts;

public enum EPlatform {
    ePlatform_None(0),
    ePlatform_QQ(1),
    ePlatform_Weixin(2);

    private final int value;

    EPlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }
}
