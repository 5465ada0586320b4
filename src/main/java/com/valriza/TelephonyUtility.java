/*
 * Creates phone-state listeners for each SIM slot and registers or unregisters them for
 * service-state changes. It uses the Gemini route, the MSim route or the plain TelephonyManager,
 * depending on what TelephonyInfo detects. The constructor builds a TelephonyInfo, sets the Gemini
 * flag from its platform check, and creates listeners with TelephonyInfo's handler. Listening
 * starts only when registerListener is called, and unregisterListener reverses it. dump joins the
 * SIM and device values into one pipe-separated string.
 */
package com.valriza;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/**
 * telephony general information
 */

public class TelephonyUtility {
	private Context mContext = null;
	private TelephonyManager mTelephonyMgr = null;
	private boolean mGEMINI_SUPPORT = false;
	/**
	 * Guarded by synchronizing on the list itself in the add, register and unregister methods.
	 */
	private ArrayList<CellPhoneStateListener> mLocationPhoneStateListenerList = null;
	private final TelephonyInfo mTelephonyInfo;
	/**
	 * constructor
	 */
	public TelephonyUtility(Context context) {
		mContext = context;
		mTelephonyMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		mLocationPhoneStateListenerList = new ArrayList<CellPhoneStateListener>();
		mTelephonyInfo = new TelephonyInfo(mContext);
		// Mirrors isMediatekPlatform at construction; setGeminiSupport can change it later.
		if(mTelephonyInfo.isMediatekPlatform()) {
			setGeminiSupport(true);
		} else {
			setGeminiSupport(false);
		}
		// Runs in the constructor, so a second public call on a single-SIM device throws
		// IllegalArgumentException.
		addLocationPhoneStateListener(mTelephonyInfo.getHandler());

	}

	/**
	 * add phone state listener
	 */
	private void addLocationPhoneStateListener(int simID,Handler handler) throws IllegalArgumentException{
		// if multiple sim info is trying to be added into the array, means a
		// user with multiple sim support (Gemini Mode or qualcomm platform)
		synchronized (mLocationPhoneStateListenerList) {
			// Single-SIM: at most one listener is allowed, and a second add throws.
			if(mTelephonyInfo.isMultiSim()==false) {
				if (mLocationPhoneStateListenerList.size() < 1){
					if (simID < 0) {
						throw new IllegalArgumentException("simId < 0");
					}

					CellPhoneStateListener newListener = new CellPhoneStateListener(
							mContext,
							handler,
							simID
							);

					mLocationPhoneStateListenerList.add(newListener);
				}else {
					throw new IllegalArgumentException("Not GEMINI_SUPPORT,but more then one sim info is trying to insert");
				}
			} else{
				// Multi-SIM: there is no limit, so repeated adds create duplicate listeners for a
				// slot.
				if (simID < 0) {
					throw new IllegalArgumentException("simId < 0");
				}

				CellPhoneStateListener newListener = new CellPhoneStateListener(
						mContext,
						handler,
						simID
						);

				mLocationPhoneStateListenerList.add(newListener);
			}
		}
	}

	public void addLocationPhoneStateListener(Handler handler) {
		if(mTelephonyInfo.isMultiSim() == false) {
			addLocationPhoneStateListener(0,handler);
		}else {
			// isMultiSim already required both IDs to be non-empty, so both slots are normally
			// added here.
			if(mTelephonyInfo.getImei(0) != null) {
				addLocationPhoneStateListener(0, handler);
			}

			if(mTelephonyInfo.getImei(1) != null) {
				addLocationPhoneStateListener(1, handler);
			}
		}
	}

	/**
	 * dump sim parameters and phone numbers
	 */
	public String dump() {
		StringBuilder result = new StringBuilder();
		// A null value is written as "null" by string concatenation, for example
		// "mccmnc:null|iccId:...".
		result.append("mccmnc:" + mTelephonyInfo.getSimOperator())
		.append("|iccId:" + mTelephonyInfo.getIccId())
		.append("|imei:" + mTelephonyInfo.getImei())
		.append("|imsi:" + mTelephonyInfo.getImsi())
		.append("|countryCode:" + mTelephonyInfo.getCountryCode())
		.append("|phoneType:" + mTelephonyInfo.getPhoneType())
		.append("|number:" + mTelephonyInfo.getPhoneNumber());
		return result.toString();
	}

	public TelephonyInfo getTelephonyInfo(){
		return mTelephonyInfo;
	}
	/**
	 * register phone state listener (listen)
	 */
	public void registerListener() {
		synchronized (mLocationPhoneStateListenerList) {
			// isMultiSim is checked again on each call, so the route is chosen from the current
			// device state.
			if(mTelephonyInfo.isMultiSim()){

				if(mGEMINI_SUPPORT){
					for (CellPhoneStateListener listener : mLocationPhoneStateListenerList) {

						final int simID = listener.getSimID();

						// Slots whose SIM is not ready are skipped for this registration.
						if(mTelephonyInfo.isSimReady(simID)) {
							try {
								// "listen" becomes "listenGemini" on the suffix route; on the
								// TelephonyManagerEx route, listen(listener, events, slot) is
								// looked up as it is.
								mTelephonyInfo.listen_mediatek("listen", listener, 
										PhoneStateListener.LISTEN_SERVICE_STATE, simID);
							} catch (Exception e) {
							}
						}
					}
				}else if(mTelephonyInfo.isQualcommPlatform(mContext)) {
					for (CellPhoneStateListener listener : mLocationPhoneStateListenerList) {
						final int simID = listener.getSimID();

						if(mTelephonyInfo.isSimReady(simID)) {

							mTelephonyInfo.listen_qualcomm(mContext, "listen", listener,PhoneStateListener.LISTEN_SERVICE_STATE);
						}
					}
				}
			}else{
				// Single-SIM path: the standard listen with service-state events.
				for (CellPhoneStateListener listener : mLocationPhoneStateListenerList) {
					mTelephonyMgr.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
				}
			}
		}
	}

	/**
	 * set/clear Gemini support(multiple sim support)
	 */
	public void setGeminiSupport(boolean isSupport) {
		mGEMINI_SUPPORT = isSupport;
	}

	/**
	 * unregister phone state listener (listen)
	 */
	public void unregisterListener() {
		synchronized (mLocationPhoneStateListenerList) {


			if(mTelephonyInfo.isMultiSim()){
				if(mGEMINI_SUPPORT){
					for (CellPhoneStateListener listener : mLocationPhoneStateListenerList) {
						try {
							// Uses "listenGemini" directly; the suffix check leaves it unchanged.
							// Unlike registration, SIM readiness is not checked, so every listener
							// gets LISTEN_NONE.
							mTelephonyInfo.listen_mediatek("listenGemini", listener, 
									PhoneStateListener.LISTEN_NONE, listener.getSimID());
						} catch (Exception e) {

						}
					}
				}else if(mTelephonyInfo.isQualcommPlatform(mContext)) {

					for (CellPhoneStateListener listener : mLocationPhoneStateListenerList) {
						mTelephonyInfo.listen_qualcomm(mContext, "listen", listener,PhoneStateListener.LISTEN_NONE);
					}
				}

			}else{

				for (CellPhoneStateListener listener : mLocationPhoneStateListenerList) {

					// LISTEN_NONE stops all events for this listener.
					mTelephonyMgr.listen(listener,PhoneStateListener.LISTEN_NONE);

				}
			}

		}
	}

}
