/*
 * Gives callers that hold a CocosInterface a fixed SDK signature plus the UID and its generation
 * time, both taken from the ValriZaApi it is cast to.
 */
package com.valriza;

import com.valriza.framework.CocosInterface;

public class GlobalInfo
{
    private final ValriZaApi api;

    public GlobalInfo(CocosInterface cocosInterface)
    {
        // Throws ClassCastException unless the object passed in is a ValriZaApi.
        api = (ValriZaApi)cocosInterface;
    }

    public String getSDKSig()
    {
        return "255";
    }

    public String getUID()
    {
        return api.getUid();
    }

    public String getUIDGenTime()
    {
        return api.getUidGenTime();
    }
}
