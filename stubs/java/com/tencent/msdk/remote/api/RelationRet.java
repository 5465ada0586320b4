/*
 * Stand-in for Tencent MSDK's RelationRet (a friends query result; the stand-in sends none).
 */
package com.tencent.msdk.remote.api;

public class RelationRet {
}
