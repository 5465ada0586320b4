/*
 * Holds descriptive data about the host app (name, id, version, channel, province, package and an
 * SDK type) and can be passed across processes as a Parcelable. The setters are package-private,
 * so only code in com.valriza fills it, while the getters are public. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them. CREATOR uses that constructor to rebuild
 * instances on the receiving side.
 */
package com.valriza;

import android.os.Parcel;
import android.os.Parcelable;

public class IAppInfo implements Parcelable
{
    /**
     * These keys are not referenced inside this class. They only name the values the fields below
     * hold.
     */
    public static final String APP_NAME = "app_name";
    public static final String APP_ID = "app_id";
    public static final String APP_VERSION = "app_version";
    public static final String APP_CHANNEL = "app_channel";
    public static final String PROVINCE = "province";
    public static final String PACKAGE = "package";

    private String appName;
    private String appId;
    private String appVersion;
    private String appChannel;
    /**
     * "-1" applies only to objects built with the no-argument constructor. The Parcel constructor
     * replaces it with whatever was written, null included.
     */
    private String province = "-1";
    private String packageName;
    private int sdkType;

    public IAppInfo()
    {
    }

    /**
     * Reads six strings and then one int, in the same order writeToParcel writes them. A field
     * added or moved on only one side shifts every later value into the wrong field.
     */
    public IAppInfo(Parcel in)
    {
        appName = in.readString();
        appId = in.readString();
        appVersion = in.readString();
        appChannel = in.readString();
        province = in.readString();
        packageName = in.readString();
        sdkType = in.readInt();
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(appName);
        dest.writeString(appId);
        dest.writeString(appVersion);
        dest.writeString(appChannel);
        dest.writeString(province);
        dest.writeString(packageName);
        // The int goes last, matching the final readInt in the Parcel constructor.
        dest.writeInt(sdkType);
    }

    public String getAppChannel()
    {
        return appChannel;
    }

    public String getAppId()
    {
        return appId;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getPackage()
    {
        return packageName;
    }

    public String getProvince()
    {
        return province;
    }

    public int getSdkType()
    {
        return sdkType;
    }

    void setAppChannel(String appChannel)
    {
        this.appChannel = appChannel;
    }

    void setAppId(String appId)
    {
        this.appId = appId;
    }

    void setAppName(String appName)
    {
        this.appName = appName;
    }

    void setAppVersion(String appVersion)
    {
        this.appVersion = appVersion;
    }

    void setPackage(String packageName)
    {
        this.packageName = packageName;
    }

    void setProvince(String province)
    {
        this.province = province;
    }

    void setSdkType(int sdk)
    {
        sdkType = sdk;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        // String concatenation renders a null field as the text null, so an empty object prints
        // "[Name: null, AppId: null, ..., Province: -1, ..., SdkType: 0]".
        builder.append("[Name: " + appName)
                .append(", AppId: " + appId)
                .append(", Version: " + appVersion)
                .append(", Channel: " + appChannel)
                .append(", Province: " + province)
                .append(", Package: " + packageName)
                .append(", SdkType: " + sdkType)
                .append("]");

        return builder.toString();
    }

    /**
     * The Parcelable contract requires a public static field named CREATOR. newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<IAppInfo> CREATOR = new Creator<IAppInfo>()
    {
        @Override
        public IAppInfo createFromParcel(Parcel in)
        {
            return new IAppInfo(in);
        }

        @Override
        public IAppInfo[] newArray(int size)
        {
            return new IAppInfo[size];
        }
    };
}
