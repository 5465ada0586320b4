/*
 * Stand-in for Tencent MSDK's WakeupRet (a wake-up from the platform's app; the stand-in sends none).
 */
package com.tencent.msdk.api;

public class WakeupRet {
}
