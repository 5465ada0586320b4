/*
 * Stand-in for the CCAnalyse SDK's level events (CCMission): sends nothing, records its calls in
 * stubs.CallLog.
 */
package com.coco.analyse.game;

import stubs.CallLog;

public class CCMission {

    public static void onMissionBegin(String missionId) {
        CallLog.add("CCMission.onMissionBegin", missionId);
    }

    public static void onMissionCompleted(String missionId) {
        CallLog.add("CCMission.onMissionCompleted", missionId);
    }

    public static void onMissionFailed(String missionId, String reason) {
        CallLog.add("CCMission.onMissionFailed", missionId, reason);
    }
}
