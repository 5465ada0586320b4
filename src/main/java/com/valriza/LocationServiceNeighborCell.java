/*
 * Plain holder for a neighboring cell's identifiers and signal, printed by toString.
 */
package com.valriza;

class LocationServiceNeighborCell {
    public int mCid;

    public int mLac;

    public int mPsc;

    public int mRssi;

    public String toString() {
        return "[cid: " + mCid + " lac: " + mLac + " Psc: " + mPsc + " Rssi: "
                + mRssi + " ]";
    }
}
