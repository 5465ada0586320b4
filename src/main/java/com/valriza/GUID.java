/*
 * Builds a device identifier from telephony values and the Android ID, and keeps it in step with a
 * copy stored through UidXmlParser. getUid regenerates the identifier on every call. When nothing
 * is stored, it writes the identifier together with a timestamp. When the stored value differs, it
 * overwrites the value and the time and notifies the optional listener, which is called only in
 * that case.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class GUID
{
    public interface UidChangedListener
    {
        public void onChanged(String uid);
    }

    public static String generateUID(Context ctx)
    {
        // IMEI, ICCID, IMSI, ANDROID_ID
        TelephonyInfo info = new TelephonyInfo(ctx);
        String IMEI = info.getImei();
        String ICCId = info.getIccId();
        String IMSI = info.getImsi();
        String ANDROID_ID = IAndroidID.newInstance(ctx).getAndroidID();

        String androidId = ANDROID_ID;

        // Null or empty values are normalized so that hashCode below can be called without a null
        // check.
        if (TextUtils.isEmpty(androidId)) androidId = "";

        if (TextUtils.isEmpty(IMEI)) IMEI = "";

        if (TextUtils.isEmpty(IMSI)) IMSI = "";

        if (TextUtils.isEmpty(ICCId)) ICCId = "";

        // The androidId hash fills the high 64 bits. The low 64 bits OR together the IMEI hash
        // shifted by 32, the IMSI hash shifted by 16 and the unshifted ICCID hash, so their bits
        // overlap. Each int hash is sign-extended when widened to long: an ICCID hash of -1
        // becomes all ones and fills the whole low half, whatever the IMEI and IMSI are.
        UUID uuid = new UUID(androidId.hashCode(), (((long)IMEI.hashCode())<<32) | ((long)IMSI.hashCode())<<16 | ICCId.hashCode());

        return uuid.toString();
    }

    static String getUid(Context ctx)
    {
        return getUid(ctx, null);
    }

    static String getUid(Context ctx, UidChangedListener listener)
    {
        // generate
        String uid = generateUID(ctx);

        // read stored uid
        UidXmlParser parser = new UidXmlParser(ctx);
        String storageUid = parser.getUid();

        // On first use both keys are written in one createXml call, and the listener is not
        // notified.
        if (TextUtils.isEmpty(storageUid)) //empty
        {
            Map<String, String> map = new HashMap<String, String>();
            map.put("uid", uid);
            map.put("uid_time", String.valueOf(System.currentTimeMillis()));
            parser.createXml(map);
        }
        else if (!storageUid.equals(uid)) // different
        {
            // The uid and its time are written in two separate calls.
            parser.setUid(uid);
            parser.setUidTime(String.valueOf(System.currentTimeMillis()));

            // callback
            if (null != listener)
            {
                listener.onChanged(uid);
            }
        }

        // The freshly generated uid is returned in every branch, even when storage was just
        // overwritten.
        return uid;
    }

    static String getUidTime(Context ctx)
    {
        // Returns whatever time getUid last stored.
        return new UidXmlParser(ctx).getUidTime();
    }
}
