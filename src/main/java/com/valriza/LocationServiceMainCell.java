/*
 * Plain holder for one serving cell's identifiers and radio readings, with a toString for logging.
 */
package com.valriza;

class LocationServiceMainCell {
    public int mCellID;
    public int mLocalAreaCode;
    public int mMobileCountryCode;
    public int mMobileNetworkCode;
    public int mTiming_advance;
    public int mSignalStrength;
    public int mAge;
    public String mCarrier;
    public String mRadioType;

    /**
     * Prints carrier and radio type before age, signal strength and timing advance, not in
     * declaration order.
     */
    public String toString() {
        return "[cid: " + mCellID + " lac: " + mLocalAreaCode + " mcc: "
                + mMobileCountryCode + " mnc: " + mMobileNetworkCode
                + " Carrier: " + mCarrier + " RadioType: " + mRadioType
                + " Age: " + mAge + " SignalStrength: " + mSignalStrength
                + " Timing_advance: " + mTiming_advance + " ]";
    }
}
