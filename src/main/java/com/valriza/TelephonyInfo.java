/*
 * Reads device and SIM values such as device ID, subscriber ID, serial number, operator, country,
 * phone type and roaming, on both single- and dual-SIM devices. Each public getter first asks slot
 * 0, then slot 1, but only when isMultiSim finds a device ID in both slots. If that gives nothing,
 * it uses the standard TelephonyManager. getContentBySlot picks how a slot is queried by
 * reflection: TelephonyManagerEx, "Gemini"-suffixed methods on the TelephonyManager instance, or
 * MSimTelephonyManager through the "phone_msim" service. A main-looper handler records each slot's
 * in-service flag and passes each change on to the registered handlers.
 */
package com.valriza;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valriza.util.MediatekPlatformUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class TelephonyInfo {  
	/**
	 * Appended to a method name for the per-slot variant on the TelephonyManager instance, unless
	 * the name already contains it, so "getDeviceId" becomes "getDeviceIdGemini" and
	 * "listenGemini" stays as it is.
	 */
	private static final String MTK_SUFFIX = "Gemini";  
	public static final int REQUEST_SERVICE_STATE_CHANGED = 1;  
	/**
	 * Each registered handler maps to the what code it receives on every service-state message;
	 * registering the same handler again replaces its code.
	 */
	private final HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();  
	/**
	 * Bound to the main looper, so handleMessage runs on the main thread whichever thread sends
	 * the message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) { 
	@Override public void handleMessage(Message msg) { 
		switch (msg.what) { 
		case REQUEST_SERVICE_STATE_CHANGED : 
			// arg1 is the slot index and obj a Boolean; any other slot value leaves both flags
			// unchanged, but the registered handlers are still notified below.
			int simId = msg.arg1;  // GEMINI_SIM_1=0  GEMINI_SIM_2=1;
			if (simId == 0) { 
				inServiceSim1 = (Boolean) msg.obj; 
			} 
			if (simId == 1) {
				inServiceSim2 = (Boolean) msg.obj; 
			}
			
			try {
				// parseBoolean is false for null or anything other than "true" (in any case); the
				// empty catch keeps a logging failure from skipping the forwarding loop.
				boolean testMode = Boolean.parseBoolean(parser.getTestMode());
				if(testMode) {
					if (isMultiSim()) { 
						LogTag.verbose("SIM1 in service: " + inServiceSim1 + ", SIM2 in service: " + inServiceSim2);
						LogTag.verbose("SIM1 ready: " + isSimReady(0) + ", SIM2 ready: " + isSimReady(1));	
					} else {
						LogTag.verbose("SIM in service: " + inServiceSim1);	
						LogTag.verbose("SIM ready: " + isSimReady());					
					} 
				}
			} catch(Exception e) {
			}
			
			// Each target gets an empty message carrying only its registered what code, so
			// receivers must read isSimInService or isSimReady themselves.
			for (Handler target : mHandlers.keySet()) {
				target.sendMessage(Message.obtain(target, mHandlers.get(target))); 	
			} 
			break; 
		} 
	} 
}; 
	/**
	 * Stays null when the class is missing; non-null makes isMediatekPlatform true and selects the
	 * getDefault() route in getContentBySlot.
	 */
	private Class<?> mTelephonyManagerEx; 
	/**
	 * Non-null is the only test isQualcommPlatform makes, so loading this class selects the
	 * "phone_msim" route.
	 */
	private Class<?> mMSimTelephonyManager; 
	private final Context mContext; 
	private final TelephonyManager tm; 
	/**
	 * Last service state reported for each slot; both stay false until the first message arrives.
	 */
	private boolean inServiceSim1; 
	private boolean inServiceSim2; 
	public TelephonyInfo(Context context) { 
		mContext = context; 
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		try { 
			mTelephonyManagerEx = Class.forName("com.mediatek.telephony.TelephonyManagerEx"); 
		} catch (ClassNotFoundException e) { 
		} 
		try { 
			mMSimTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");

		} catch (ClassNotFoundException e) { 
		}  

		try {
			AssetManager am = context.getResources().getAssets();
			// If the asset is missing, open throws IOException and the parser is built without a
			// stream.
			InputStream is = am.open("test_config.xml");
			parser = new ConfigXmlParser(context, is);
		} catch (IOException e) {
			parser = new ConfigXmlParser(context);
		}
	} 
	private ConfigXmlParser parser;

	/** 
	 * Calls the per-SIM variant of a telephony method through the vendor specific manager.
	 */ 
	private Object getContentBySlot(String methodName, int simId) throws GeminiMethodNotFoundException { 
		// Stays null when no vendor route is detected; any reflection failure becomes
		// GeminiMethodNotFoundException carrying the plain method name. For example
		// ("getDeviceId", 1) on the TelephonyManagerEx route calls getDefault().getDeviceId(1).
		Object result = null; 

		if(isMediatekPlatform()) {
			if (mTelephonyManagerEx != null) { 
				try { 
					Method getDefault = mTelephonyManagerEx.getDeclaredMethod("getDefault"); 
					// getDefault is static, so the receiver passed to invoke is ignored.
					Object telephonyManagerEx = getDefault.invoke(mTelephonyManagerEx); 
					Method m = mTelephonyManagerEx.getMethod(methodName, new Class[]{int.class});
					result = m.invoke(telephonyManagerEx, simId); 
				} catch (Exception e) { 
					throw new GeminiMethodNotFoundException(methodName); 
				} 
			} else { 
				// Reached when isMediatekPlatform was true because TelephonyManager declares
				// getDeviceIdGemini(int), not because the Ex class loaded.
				try { 
					String geminiMethodName = methodName;
					if (!geminiMethodName.contains(MTK_SUFFIX)) { 
						geminiMethodName += MTK_SUFFIX; 
					} 

					// Uses the runtime class of tm, so methods added by a device-specific subclass
					// are found.
					String tmClassName = tm.getClass().getName(); 
					Class<?> tmClass = Class.forName(tmClassName); 
					Method m = tmClass.getMethod(geminiMethodName, new Class[]{int.class}); 
					result = m.invoke(tm, simId); 
				} catch (Exception e) { 
					throw new GeminiMethodNotFoundException(methodName); 
				} 
			}
		} else if(isQualcommPlatform(mContext)) {
			try {	
				// mMSimTelephonyManager is non-null here, since that is what isQualcommPlatform
				// checks.
				Method m = mMSimTelephonyManager.getMethod(methodName, new Class[]{int.class}); 
				Object msim = mContext.getSystemService("phone_msim");

				result = m.invoke(msim, simId);
			}catch (Exception e) {
				throw new GeminiMethodNotFoundException(methodName); 
			}
		}

		return result; 
	} 

	private String getCountryCode(int simId) { 
		String result = null; 
		try { 
			result = (String)getContentBySlot("getSimCountryIso", simId); 
		} catch (GeminiMethodNotFoundException e) { 
		} 
		return result; 
	} 





	/**
	 * Only on the MSim route: builds a PhoneStateListener through a constructor that takes a slot
	 * int, and returns null if no such constructor exists.
	 */
	private Object getPhoneStateListenerBySlot(int simId) {  
		Object result = null;

		if(isQualcommPlatform(mContext)) {  
			try {  
				Class<?> phoneStateListenerClazz = Class.forName("android.telephony.PhoneStateListener");   
				Constructor<?> constructor = phoneStateListenerClazz.getConstructor(new Class[]{int.class});  
				result = constructor.newInstance(new Object[]{simId});  
			} catch (Exception e) {  
			}  
		}  

		return result;  
	}   

	private int getSimStateBySlot(String methodName, int simId) { 
		// -1 means unknown: no route, a reflection failure, or a value whose toString is not an
		// integer.
		int result = -1; 

		try { 
			Object state = getContentBySlot(methodName, simId); 
			if (state != null) { 
				result = Integer.parseInt(state.toString()); 
			} 
		} catch (Exception ignored) { 
		} 
		return result; 
	} 

	/**
	 * Diagnostic helper that logs every public method of the runtime TelephonyManager class, with
	 * the class that declares it.
	 */
	public static void printTelephonyManagerMethodNames(Context context) { 
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		String className = tm.getClass().getName(); 
		Class<?> telephonyManagerClass; 
		try { 
			telephonyManagerClass = Class.forName(className); 
			Method[] methods = telephonyManagerClass.getMethods(); 
			LogTag.debug("begin --------------------------------------------"); 
			for (int idx = 0; idx < methods.length; idx++) { 
				LogTag.debug(methods[idx] + " declared by " + methods[idx].getDeclaringClass()); 
			} 
			LogTag.debug("end ----------------------------------------------"); 
		} catch (ClassNotFoundException e) { 
			LogTag.verbose("printTelephonyManagerMethodNames error: " + e);
		} 
	} 



	/**
	 * Same order as the other getters: slot 0, then slot 1 if multi-SIM, then the default manager.
	 * Exceptions from the default call leave null.
	 */
	public CellLocation getCellLocation() {
		CellLocation result = null;  
		if (isMultiSim()) {  
			result = getCellLocation(0);  
			if (result == null) {  
				result = getCellLocation(1);  
			}  
		}   

		if(result == null) {
			if (tm != null) {  
				try {  
					result = tm.getCellLocation();  
				} catch (Exception e) {  
				}  
			}   
		}

		return result;  
	}  

	/**
	 * Per-slot lookup; returns null when the reflective call fails.
	 */
	CellLocation getCellLocation(int simId) {  
		CellLocation result = null; 
		try {  
			result = (CellLocation)getContentBySlot("getCellLocation", simId);  
		} catch (GeminiMethodNotFoundException e) {
		}  
		return result;  
	} 

	public String getCountryCode() {
		String result = null;  

		if (isMultiSim()) {  
			result = getCountryCode(0);  
			// An empty string counts as missing, so slot 1 is tried; the same applies in the
			// getters below.
			if (TextUtils.isEmpty(result)) {  
				result = getCountryCode(1);  
			}  
		} 

		if(TextUtils.isEmpty(result)) {
			if (tm != null) {  
				try {  
					result = tm.getSimCountryIso();  
				} catch (Exception e) {  
				}  
			}   
		}

		return result; 
	}

	/**
	 * TelephonyUtility gives this handler to each listener it builds.
	 */
	public Handler getHandler() { 
		return handler; 
	} 

	public String getIccId() {
		String result = null;  
		if (isMultiSim()) {  
			result = getIccId(0);  
			if (TextUtils.isEmpty(result)) {  
				result = getIccId(1);  
			}  
		}  

		if(TextUtils.isEmpty(result)) {
			if (tm != null) {  
				try {  
					result = tm.getSimSerialNumber();  
				} catch (Exception e) {  
				}  
			}   
		}

		return result;  
	}

	String getIccId(int simId) {  
		String result = null;  
		try {  
			result = (String)getContentBySlot("getSimSerialNumber", simId);  
		} catch (GeminiMethodNotFoundException e) {  
		}  
		return result;  
	}  



	public String getImei() {
		String result = null;  
		if (isMultiSim()) {  
			result = getImei(0);  
			if (TextUtils.isEmpty(result)) {  
				result = getImei(1);  
			}  
		}  

		if(TextUtils.isEmpty(result)) {
			if (tm != null) {  
				try {  
					result = tm.getDeviceId();  
				} catch (Exception e) {  
				}  
			}   
		}

		return result;  
	}  

	String getImei(int simId) {
		String result = null;  
		try {  
			result = (String)getContentBySlot("getDeviceId", simId);  
		} catch (GeminiMethodNotFoundException e) {  
		}  
		return result;  
	}  

	public String getImsi() {
		String result = null;  
		if (isMultiSim()) {  
			result = getImsi(0);  
			if (TextUtils.isEmpty(result)) {  
				result = getImsi(1);  
			}  
		}   

		if(TextUtils.isEmpty(result)) {
			if (tm != null) {  
				try {  
					result = tm.getSubscriberId();  
				} catch (Exception e) {  
				}  
			}   
		}

		return result;  
	}

	String getImsi(int simId) {  
		String result = null;  
		try {  
			result = (String)getContentBySlot("getSubscriberId", simId);  
		} catch (GeminiMethodNotFoundException e) {  
		}  
		return result;  
	}  

	public String getPhoneNumber() {
		String result = null; 
		if (isMultiSim()) { 
			result = getPhoneNumber(0); 
			if (TextUtils.isEmpty(result)) { 
				result = getPhoneNumber(1); 
			} 
		} 

		if(TextUtils.isEmpty(result)) {
			if (tm != null) { 
				try { 
					result = tm.getLine1Number(); 
				} catch (Exception e) { 
				} 
			}  
		}


		return result; 
	} 

	String getPhoneNumber(int simId) {  
		String result = null;  
		try {  
			result = (String)getContentBySlot("getLine1Number", simId);  
		} catch (GeminiMethodNotFoundException e) {  
		}  
		return result;  
	}



	PhoneStateListener getPhoneStateListener(int simId) {   
		Object result = null;  

		if(isQualcommPlatform(mContext)) {  
			try {  
				result = getPhoneStateListenerBySlot(simId);  
			} catch (Exception e) {  
			}  
		}  

		return (PhoneStateListener) result;  
	}  


	/**
	 * -1 means unknown at every level, so a slot reporting -1 falls through to the next source.
	 */
	public int getPhoneType() { 
		int result = -1; 

		if (isMultiSim()) { 
			result = getPhoneType(0); 
			if (result == -1) { 
				result = getPhoneType(1); 
			} 
		} 

		if(result == -1) {
			if (tm != null) { 
				try { 
					result = tm.getPhoneType(); 
				} catch (Exception e) { 
				} 
			}  
		}

		return result; 
	} 

	int getPhoneType(int simId) { 
		int result = -1; 
		try { 
			result = (Integer) getContentBySlot("getPhoneType", simId); 
		} catch (GeminiMethodNotFoundException e) { 
		} 
		return result; 
	} 

	/**
	 * Unlike the other getters, both slots are read. Any roaming slot gives 1; the default manager
	 * is asked only when the result is still 0. For example slot 0 false and slot 1 true gives 1.
	 */
	public int getRoam() { 
		boolean result = false;   
		if (isMultiSim()) { 
			boolean roamingSim1 = getRoam(0); 
			boolean roamingSim2 = getRoam(1); 
			result = roamingSim1 || roamingSim2; 
		}  
		int res = result ? 1 : 0;

		if(res == 0) {
			if (tm != null) { 
				try { 
					res = tm.isNetworkRoaming() ? 1 : 0; 
				} catch (Exception e) { 
				}  
			}
		}

		return res; 
	} 

	boolean getRoam(int simId) { 
		boolean result = false; 
		try { 
			result = (Boolean) getContentBySlot("isNetworkRoaming", simId); 
		} catch (GeminiMethodNotFoundException e) { 
		} 
		return result; 
	} 


	/**
	 * A slot is asked only when its SIM is ready.
	 */
	public String getSimOperator() {
		String result = null; 

		if (isMultiSim()) { 
			if (isSimReady(0)) { 
				result = getSimOperator(0); 
			}
			if (TextUtils.isEmpty(result) && isSimReady(1)) { 
				result = getSimOperator(1); 
			} 
		} 

		if(TextUtils.isEmpty(result)) {
			if (tm != null) { 
				try { 
					result = tm.getSimOperator(); 
				} catch (Exception e) { 
				}  
			} 
		}

		if(TextUtils.isEmpty(result)) {
			try { 
				// Last resort: the first five characters of the IMSI, which are the MCC plus a
				// two-digit MNC. A null or short IMSI throws, the exception is caught, and result
				// keeps its previous value.
				result = getImsi().substring(0, 5); 
			} catch (Exception e) { 
			}  
		}

		return result;
	}

	String getSimOperator(int simId) {  
		String result = null;  
		try {  
			result = (String)getContentBySlot("getSimOperator", simId);  
		} catch (GeminiMethodNotFoundException e) {  
		}  
		return result;  
	}  

	/**
	 * True if TelephonyManagerEx loaded; otherwise TelephonyManager must declare
	 * getDeviceIdGemini(int) and MediatekPlatformUtil must agree. getDeclaredMethod throws when
	 * the method is absent, which gives false.
	 */
	public boolean isMediatekPlatform() { 
		try { 
			if (mTelephonyManagerEx != null) { 
				return true; 
			} else { 
				return (null != TelephonyManager.class.getDeclaredMethod("getDeviceIdGemini", new Class[]{int.class}) && MediatekPlatformUtil.isMediatekPlatform()); 
			} 
		} catch (Exception e) { 
			return false; 
		} 
	} 

	/**
	 * Needs a non-empty device ID from both slots. That makes two reflective lookups on every
	 * call, and it is always false when getContentBySlot finds no route.
	 */
	public boolean isMultiSim() { 
		return !TextUtils.isEmpty(getImei(0)) && !TextUtils.isEmpty(getImei(1)); 
	}

	public boolean isQualcommPlatform(Context context) {
		return (null != mMSimTelephonyManager);
	} 

	/**
	 * True when either slot's last handler message reported it in service.
	 */
	public boolean isSimInService() { 
		return inServiceSim1 || inServiceSim2; 
	} 

	/**
	 * Checks slot readiness only on multi-SIM devices, then falls back to the default SIM state.
	 */
	public boolean isSimReady() { 
		boolean result = false; 
		if (isMultiSim() && (isSimReady(0) || isSimReady(1))) { 
			result = true; 
		} 

		if(!result) {
			if (tm != null) { 
				try { 
					result = tm.getSimState() == TelephonyManager.SIM_STATE_READY; 
				} catch (Exception e) { 
				}  
			} 
		}
		return result;
	}

	boolean isSimReady(int simId) { 
		int simState = getSimStateBySlot("getSimState", simId); 
		return simState == TelephonyManager.SIM_STATE_READY; 
	} 



	/**
	 * On the TelephonyManagerEx route, failures are swallowed; on the Gemini-suffix route they are
	 * rethrown as GeminiMethodNotFoundException. In both cases the call is (listener, events,
	 * slot).
	 */
	public void listen_mediatek(String methodName, PhoneStateListener listener, int events, int simId) throws GeminiMethodNotFoundException {  
		if (mTelephonyManagerEx != null) {  
			try {  
				Method getDefault = mTelephonyManagerEx.getDeclaredMethod("getDefault");  
				Object telephonyManagerEx = getDefault.invoke(mTelephonyManagerEx);
				Method m = mTelephonyManagerEx.getMethod(methodName, new Class[]{PhoneStateListener.class, int.class, int.class}); 
				m.invoke(telephonyManagerEx, listener, events, simId); 
			} catch (Exception e) {  
			}  
		} 
		else { 
			try { 
				String methodNameFin = methodName;  
				if (!methodNameFin.contains(MTK_SUFFIX)) {  
					methodNameFin += MTK_SUFFIX;  
				}  

				String tmClassName = tm.getClass().getName();   
				Class<?> tmClass = Class.forName(tmClassName);   
				Method m = tmClass.getMethod(methodNameFin, new Class[]{PhoneStateListener.class,int.class, int.class});
				m.invoke(tm, listener, events, simId);   
			} catch (Exception e) {  
				throw new GeminiMethodNotFoundException(methodName);  
			}  
		} 
	} 

	/**
	 * Calls the two-argument method on the "phone_msim" service, so no slot is passed; all
	 * failures are swallowed.
	 */
	public void listen_qualcomm(Context context, String methodName, PhoneStateListener listener, int events) { 
		try {
			Object msim = context.getSystemService("phone_msim");

			Method m = mMSimTelephonyManager.getMethod(methodName, new Class[]{PhoneStateListener.class, int.class});
			m.invoke(msim, listener, events);
		} catch (Exception e) {  
		}
	}

	/**
	 * Carries the unsuffixed method name that could not be called.
	 */
	private class GeminiMethodNotFoundException extends Exception { 

		private static final long serialVersionUID = -996812356902545308L; 
		GeminiMethodNotFoundException(String info) { 
			super(info); 
		} 
	} 

	/**
	 * The what code is sent back on each service-state message handled above.
	 */
	public void registerHandler(Handler h, int what) { 
		mHandlers.put(h, what); 
	} 

	public void unregisterHandler(Handler h) { 
		mHandlers.remove(h); 
	} 


}
