/*
 * Stand-in for Tencent MSDK's WGPlatformObserver: the app's receiver of MSDK notifications.
 */
package com.tencent.msdk.api;

import com.tencent.msdk.remote.api.RelationRet;

public interface WGPlatformObserver {
    void OnLoginNotify(LoginRet ret);

    void OnWakeupNotify(WakeupRet ret);

    String OnCrashExtMessageNotify();

    void OnRelationNotify(RelationRet ret);
}
