package com.valriza;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

/**
 * Cell location is captured once, in the constructor. Cell-based getters therefore report that
 * snapshot, not later changes.
 */
public class SimInfo {

	private CellLocation mCellLocation;

	private final TelephonyInfo mTelephonyInfo;

	public SimInfo(Context context) {
		mTelephonyInfo = new TelephonyInfo(context);
		if (mTelephonyInfo != null) {
			mCellLocation = mTelephonyInfo.getCellLocation();
		}
	}

	/**
	 * 中国移动ICCID归属省份编码（共31个省，01～31）
	 * 
	 * @param code
	 * @throws Exception
	 */
	private int parseCmcc(String code) throws Exception {
		int codeNum = Integer.parseInt(code);
		// <取值范围>客户识别码区段：01～31（共31个省，编码为01～31）
		return codeNum < 1 || codeNum > 31 ? -1 : codeNum;
	}

	/**
	 * 中国联通ICCID归属省份编码
	 * 
	 * @param sub
	 * @throws Exception
	 */
	private int parseCncc(String sub) throws Exception {
		if (TextUtils.isEmpty(sub) || sub.length() < 6) {
			return -1;
		}
		String provinceStr = "";
		if(sub.substring(2, 3).equals("8")) {
			provinceStr = sub.substring(3, 5);
		} else {
			provinceStr = sub.substring(4, 6);
		}
		int province = Integer.parseInt(provinceStr);
		if (10 == province) {
			province = 5;
		} else if (11 == province) {
			province = 1;
		} else if (13 == province) {
			province = 2;
		} else if (17 == province) {
			province = 15;
		} else if (18 == province) {
			province = 3;
		} else if (19 == province) {
			province = 4;
		} else if (30 == province) {
			province = 12;
		} else if (31 == province) {
			province = 9;
		} else if (34 == province) {
			province = 10;
		} else if (36 == province) {
			province = 11;
		} else if (38 == province) {
			province = 13;
		} else if (50 == province) {
			province = 21;
		} else if (51 == province) {
			province = 19;
		} else if (59 == province) {
			province = 20;
		} else if (70 == province) {
			province = 28;
		} else if (71 == province) {
			province = 17;
		} else if (74 == province) {
			province = 18;
		} else if (75 == province) {
			province = 14;
		} else if (76 == province) {
			province = 16;
		} else if (79 == province) {
			province = 25;
		} else if (81 == province) {
			province = 22;
		} else if (83 == province) {
			province = 31;
		} else if (84 == province) {
			province = 26;
		} else if (85 == province) {
			province = 23;
		} else if (86 == province) {
			province = 24;
		} else if (87 == province) {
			province = 27;
		} else if (88 == province) {
			province = 29;
		} else if (89 == province) {
			province = 30;
		} else if (90 == province) {
			province = 7;
		} else if (91 == province) {
			province = 6;
		} else if (97 == province) {
			province = 8;
		} else {
			province = 0;
		}
		return province;
	}

	/**
	 * 中国电信ICCID归属省份编码
	 * 
	 * @param sub
	 * @throws Exception
	 */
	private int parseCtcc(String sub) throws Exception {
		int province = 0;
		int ctcc = Integer.parseInt(sub);
		if (10 == ctcc) {
			province = 1;
		} else if (21 == ctcc) {
			province = 9;
		} else if (22 == ctcc) {
			province = 2;
		} else if (23 == ctcc) {
			province = 31;
		} else if (310 <= ctcc && 340 >= ctcc) {
			province = 3;
		} else if (349 <= ctcc && 359 >= ctcc) {
			province = 4;
		} else if (470 <= ctcc && 483 >= ctcc) {
			province = 5;
		} else if (410 <= ctcc && 429 >= ctcc || 24 == ctcc) {
			province = 6;
		} else if (431 <= ctcc && 448 >= ctcc) {
			province = 7;
		} else if (451 <= ctcc && 469 >= ctcc) {
			province = 8;
		} else if (510 <= ctcc && 527 >= ctcc || 25 == ctcc) {
			province = 10;
		} else if (570 <= ctcc && 580 >= ctcc) {
			province = 11;
		} else if (550 <= ctcc && 566 >= ctcc) {
			province = 12;
		} else if (591 <= ctcc && 599 >= ctcc) {
			province = 13;
		} else if (790 <= ctcc && 799 >= ctcc || 701 == ctcc) {
			province = 14;
		} else if (530 <= ctcc && 546 >= ctcc || 631 <= ctcc && 635 >= ctcc) {
			province = 15;
		} else if (370 <= ctcc && 398 >= ctcc) {
			province = 16;
		} else if (710 <= ctcc && 728 >= ctcc || 27 == ctcc) {
			province = 17;
		} else if (730 <= ctcc && 746 >= ctcc) {
			province = 18;
		} else if (660 <= ctcc && 668 >= ctcc || 750 <= ctcc && 769 >= ctcc
				|| 20 == ctcc) {
			province = 19;
		} else if (770 <= ctcc && 779 >= ctcc) {
			province = 20;
		} else if (898 == ctcc) {
			province = 21;
		} else if (812 <= ctcc && 839 >= ctcc || 28 == ctcc) {
			province = 22;
		} else if (851 <= ctcc && 859 >= ctcc) {
			province = 23;
		} else if (691 <= ctcc && 692 >= ctcc || 870 <= ctcc
				&& 888 >= ctcc) {
			province = 24;
		} else if (891 <= ctcc && 897 >= ctcc) {
			province = 25;
		} else if (910 <= ctcc && 919 >= ctcc || 29 == ctcc) {
			province = 26;
		} else if (930 <= ctcc && 943 >= ctcc) {
			province = 27;
		} else if (951 <= ctcc && 955 >= ctcc) {
			province = 29;
		} else if (970 <= ctcc && 979 >= ctcc) {
			province = 28;
		} else if (901 <= ctcc && 909 >= ctcc || 990 <= ctcc
				&& 999 >= ctcc) {
			province = 30;
		}
		return province;
	}

	/**
	 * 根据ICCID获取归属省份编码
	 * 
	 * @param iccId
	 * @throws Exception
	 */
	private int parseIccId(String iccId) throws Exception {
		if (!iccId.startsWith("8986") || iccId.length() != 20) {
			throw new RuntimeException("Illegal ICCID: " + iccId);
		}
		int province = -1;
		String identifier = iccId.substring(4, 6);
		if (identifier.equals("00") || identifier.equals("02")
				|| identifier.equals("07")) {
			String sub = iccId.substring(8, 10);
			province = parseCmcc(sub);
		} else if (identifier.equals("01")) {
			String sub = iccId.substring(6, iccId.length());
			province = parseCncc(sub);
		} else if (identifier.equals("03") || identifier.equals("11")) {
			String sub = iccId.substring(10, 13);
			province = parseCtcc(sub);
		}
		return province;
	}
	
	/**
	 * Returns "0" when the phone type is neither GSM nor CDMA, or when the stored location is not
	 * of the matching class. getLac, getLat and getLon follow the same rule.
	 */
	public String getCid() {
		int cid = 0;
		int phoneType = mTelephonyInfo.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
			if (mCellLocation instanceof GsmCellLocation) {
				final GsmCellLocation gsmCellLocation = (GsmCellLocation) mCellLocation;
				cid = gsmCellLocation.getCid();
			}
		} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			if (mCellLocation instanceof CdmaCellLocation) {
				final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) mCellLocation;
				cid = cdmaCellLocation.getBaseStationId();
			}
		}
		return String.valueOf(cid);
	}

	public String getCountryCode() {
		return mTelephonyInfo.getCountryCode();
	}

	public String getIccId() {
		return mTelephonyInfo.getIccId();
	}

	public String getImsi() {
		return mTelephonyInfo.getImsi();
	}

	public String getLac() {
		int lac = 0;
		int phoneType = mTelephonyInfo.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
			if (mCellLocation instanceof GsmCellLocation) {
				final GsmCellLocation gsmCellLocation = (GsmCellLocation) mCellLocation;
				lac = gsmCellLocation.getLac();
			}
		} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			if (mCellLocation instanceof CdmaCellLocation) {
				final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) mCellLocation;
				lac = cdmaCellLocation.getNetworkId();
			}
		}
		return String.valueOf(lac);
	}

	public String getLat() {
		int lat = 0;
		int phoneType = mTelephonyInfo.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			if (mCellLocation instanceof CdmaCellLocation) {
				final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) mCellLocation;
				lat = cdmaCellLocation.getBaseStationLatitude();
			}
		}
		return String.valueOf(lat);
	}

	public String getLon() {
		int lon = 0;
		int phoneType = mTelephonyInfo.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			if (mCellLocation instanceof CdmaCellLocation) {
				final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) mCellLocation;
				lon = cdmaCellLocation.getBaseStationLongitude();
			}
		}
		return String.valueOf(lon);
	}

	/**
	 * Takes the first 3 chars of the SIM operator. A null or shorter string throws inside the try
	 * and gives null.
	 */
	public String getMcc() {
		String mcc = null;
		try {
			mcc = mTelephonyInfo.getSimOperator().substring(0, 3);
		} catch (Exception e) {
			mcc = null;
		}
		return mcc;
	}

	public String getMnc() {
		String mnc = null;
		try {
			final int phoneType = mTelephonyInfo.getPhoneType();
			// On GSM, exactly the two chars at index 3 to 4 are taken. On CDMA, the system id is
			// reported in this field instead.
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				mnc = mTelephonyInfo.getSimOperator().substring(3, 5);
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				if (mCellLocation instanceof CdmaCellLocation) {
					final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) mCellLocation;
					mnc = String.valueOf(cdmaCellLocation.getSystemId());
				}
			}
		} catch (Exception e) {
			mnc = null;
		}
		return mnc;
	}

	/**
	 * Returns null for any phone type other than GSM or CDMA.
	 */
	public String getNetType() {
		String netType = null;
		final int phoneType = mTelephonyInfo.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
			netType = "GSM";
		} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			netType = "CDMA";
		}
		return netType;
	}

	/**
	 * A code of 1 to 9 is zero-padded (5 becomes "05") and 12 becomes "12". A result of 0 or -1,
	 * or any exception from parsing, leaves "-1".
	 */
	public String getProvinceCode() {
		String provinceCode = "-1";
		try {
			int pc = parseIccId(mTelephonyInfo.getIccId());
			if (pc > 0 && pc < 10) {
				provinceCode = "0" + String.valueOf(pc);
			} else if (pc >= 10) {
				provinceCode = String.valueOf(pc);
			}
		} catch (Exception e) {
			LogTag.verbose("get province code error: " + e.toString());
		}

		return provinceCode;
	}

	/**
	 * Returns "true" or "false".
	 */
	public String getRoam() {
		boolean isRoam = mTelephonyInfo.getRoam() == 1;
		return String.valueOf(isRoam);
	}

	/**
	 * Maps the IMSI prefix to 0, 1 or 2. A null IMSI or any other prefix gives "-1".
	 */
	public String getSimType() {
		int simType = -1;
		String imsi = mTelephonyInfo.getImsi();
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				simType = 0;
			} else if (imsi.startsWith("46001") || imsi.startsWith("46009")) {
				simType = 1;
			} else if (imsi.startsWith("46003")) {
				simType = 2;
			}
		}
		return String.valueOf(simType);
	}
}
