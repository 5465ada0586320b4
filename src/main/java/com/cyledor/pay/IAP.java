/*
 * Keeps a static table from game item ids such as "gold_01" to IAP records, filled once when the
 * class loads, and offers static getters that look up an item and return one of its fields. Each
 * entry is built with the one-argument getIAP, so the other getters return null (or false) for
 * every item listed here. IAPWrapper.purchaseProduct and IAPValriZaWrapper.buyItem read
 * _cyledorChargeID through getCyledorChargeID. Every getter throws a NullPointerException for an
 * id missing from the table, because the field is read on the null that get returns.
 */
package com.cyledor.pay;

import java.util.HashMap;
import java.util.Map;

public class IAP {
	public static Map<String/*id*/, IAP> IAPParams;
    
	static{	
        // Keys are the itemId strings the game passes to IAPWrapper.purchaseProduct.
        IAPParams = new HashMap<String/*id*/, IAP>();

        // only the cyledor charge id is set for each item
        IAPParams.put("gold_01", getIAP("0001"));
        IAPParams.put("gold_02", getIAP("0002"));
        IAPParams.put("gold_03", getIAP("0003"));
        IAPParams.put("gold_04", getIAP("0004"));
        IAPParams.put("diamond_01", getIAP("0005"));
        IAPParams.put("diamond_02", getIAP("0006"));
        IAPParams.put("diamond_03", getIAP("0007"));
        IAPParams.put("diamond_04", getIAP("0008"));
        IAPParams.put("beginner_package_01", getIAP("0009"));
        IAPParams.put("beginner_package_02", getIAP("0010"));
        IAPParams.put("subscribe_01", getIAP("0011"));
        IAPParams.put("subscribe_02", getIAP("0012"));
        IAPParams.put("headphone_01", getIAP("0013"));
        IAPParams.put("force_clear_01", getIAP("0014"));
        // Charge ids follow insertion order, not item type: gold_05 gets 0015, after
        // force_clear_01's 0014.
        IAPParams.put("gold_05", getIAP("0015"));
        IAPParams.put("gold_06", getIAP("0016"));
        IAPParams.put("diamond_05", getIAP("0017"));
        IAPParams.put("diamond_06", getIAP("0018"));
        IAPParams.put("diamond_07", getIAP("0019"));
        IAPParams.put("diamond_08", getIAP("0020"));
	}
	/**
	 * The only per-item id filled in here; IAPValriZaWrapper hands it to the payment SDK as the
	 * product id.
	 */
	public String _cyledorChargeID;

	public String _YDChargeID;

	public String _YDMMChargeID;

	public String _DXChargeID;

	public String _LTChargeID;

	public String _Money;

	public String _Description;

	/**
	 * Read by IsRepeated; it stays false for every entry in the table.
	 */
	public boolean _isReapted;

	    public static String getYDChargeID(String id) {
	        // Entries built by the one-argument getIAP leave this and every field except
	        // _cyledorChargeID null.
	        return IAPParams.get(id)._YDChargeID;
	    }
	    
	    public static String getYDMMChargeID(String id) {
	        return IAPParams.get(id)._YDMMChargeID;
	    }
	    
	    public static String getDXChargeID(String id){
	    	return IAPParams.get(id)._DXChargeID;
	    }
	    
	    public static String getCyledorChargeID(String id){
	    	return IAPParams.get(id)._cyledorChargeID;
	    }
	    
	    public static String getLTChargeID(String id) {
	        return IAPParams.get(id)._LTChargeID;
	    }

	    public static String getMoney(String id) {
	        return IAPParams.get(id)._Money;
	    }

	    public static String getDescription(String id) {
	        return IAPParams.get(id)._Description;
	    }

	    /**
	     * Returns a primitive, so a missing id fails with a NullPointerException rather than
	     * yielding false.
	     */
	    public static boolean IsRepeated(String id) {
	        return IAPParams.get(id)._isReapted;
	    }
	/**
	 * Sets only the cyledor charge id; all other fields keep their defaults (null or false).
	 */
	public static IAP getIAP(String cyledorChargeID){
		IAP iap = new IAP();
		iap._cyledorChargeID = cyledorChargeID;
		return iap;
	}
    /**
     * Sets every field except _cyledorChargeID, which stays null.
     */
    public static IAP getIAP(String YDChargeID, String YDMMChargeID, String DXChargeID, String LTChargeID, String Money, String Description, boolean isRepeated) {
        IAP iap = new IAP();
        iap._YDChargeID = YDChargeID;
        iap._YDMMChargeID = YDMMChargeID;
        iap._DXChargeID = DXChargeID;
        iap._LTChargeID = LTChargeID;
        iap._Money = Money;
        iap._Description = Description;
        iap._isReapted = isRepeated;
        return iap;
    }

}
