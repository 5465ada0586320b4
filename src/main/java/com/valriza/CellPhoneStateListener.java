/*
 * Telephony listener bound to one SIM slot. Each service state change becomes a
 * REQUEST_SERVICE_STATE_CHANGED message to the given handler, with the slot in arg1, 0 in arg2 and
 * a Boolean in obj. The listener keeps no state beyond the handler and the slot id.
 */
package com.valriza;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

/**
 * Service state listener of one SIM slot; tells TelephonyInfo's handler whether the slot is in
 * service (slot in arg1, Boolean in obj).
 */
public class CellPhoneStateListener extends PhoneStateListener {
	private final Handler mHandler;
	private final int mSimID;

	public CellPhoneStateListener(Context context, Handler handler, int simID) {
		mHandler = handler;
		mSimID = simID;
	}

	public int getSimID() {
		return mSimID;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		super.onServiceStateChanged(serviceState);
		// Only STATE_IN_SERVICE counts as true; every other state, and a null state, map to false.
		boolean inService = serviceState != null
				&& serviceState.getState() == ServiceState.STATE_IN_SERVICE;
		// With no handler, the change is dropped.
		if (mHandler != null) {
			mHandler.obtainMessage(TelephonyInfo.REQUEST_SERVICE_STATE_CHANGED,
					mSimID, 0, Boolean.valueOf(inService)).sendToTarget();
		}
	}
}
