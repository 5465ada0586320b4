/*
 * Holds one payment outcome: SDK type, result code (PAY_SUCCESS, PAY_FAILED or PAY_CANCELED), an
 * error code derived from Status, a reason and a monthly value. Each constructor ends in the
 * four-argument one, which copies the current item code from the payment manager singleton and
 * looks up that item's info for the item getters.
 */
package com.valriza.payment;

import com.valriza.ValriZaApi;
import com.valriza.ItemMapping;

import java.util.HashMap;
import java.util.Map;

public class PaymentResult {
	/** Payment result code */
	public static final int PAY_SUCCESS = 0;
	public static final int PAY_FAILED = 1;
	public static final int PAY_CANCELED = 2;

	/**
	 * One entry per Status constant, in the same order: fifteen entries for fifteen constants, so
	 * a new or moved constant needs a matching entry here.
	 */
	public static String[] StatusMessages = new String[] {
		"No result",
		"\u65E0\u7F51\u7EDC\u8FDE\u63A5",
		"\u65E0SIM\u5361",
		"\u65E0\u9053\u5177\u914D\u7F6E\u9879",
		"\u65E0CP\u900F\u4F20\u53C2\u6570",
		"\u9053\u5177\u89E3\u6790\u9519\u8BEF",
		"\u77ED\u4FE1\u53D1\u9001\u5931\u8D25",
		"\u77ED\u4FE1\u53D1\u9001\u8D85\u65F6",
		"\u65E0\u652F\u4ED8SDK",
		"\u652F\u4ED8SDK\u521D\u59CB\u5316\u9519\u8BEF",
		"\u65E0\u6548\u64CD\u4F5C",
		"\u6570\u636E\u5F02\u5E38",
		"\u65E0\u53EF\u7528\u652F\u4ED8",
		"\u652F\u4ED8\u8D85\u65F6",
		"\u65E0\u5FAE\u4FE1\u5BA2\u6237\u7AEF"
	};

	/** Error code list */
	public enum Status {
		/**
		 * Order matters: errCode is the negated ordinal, so NO_RESULT gives 0, NO_SIM -2 and
		 * NO_WX_APP -14. Reordering changes every code.
		 */
		NO_RESULT,			/* 0 */
		NO_CONNECTIVITY,	/* 1 */
		NO_SIM,				/* 2 */
		NO_ITEM,
		NO_CPPARAM,
		ITEM_INVALID,
		SEND_FAIL,
		SEND_TIME_OUT,
		NO_SDK_CLASS,
		SDK_INIT_ERROR,
		INVALID_ACTION,
		EXCEPTION,
		NO_SDK_TYPE,
		PAY_TIME_OUT,
		NO_WX_APP				/* 14 */
	}

	private int sdkType = PaymentSdkType.INVALID;
	private int result;
	private final int errCode;
	private String reason;
	private int monthly;
	private final String itemCode;
	private Map<String, Object> itemMap = new HashMap<String, Object>();

	// constructors
	public PaymentResult(int result) {
		// The short constructors default the type to INVALID, the status to NO_RESULT and the
		// reason to null.
		this(PaymentSdkType.INVALID, result, Status.NO_RESULT, null);
	}

	public PaymentResult(int result, Status status) {
		this(PaymentSdkType.INVALID, result, status, null);
	}

	public PaymentResult(int result, Status status, String reason) {
		this(PaymentSdkType.INVALID, result, status, reason);
	}

	public PaymentResult(int result, String reason) {
		this(PaymentSdkType.INVALID, result, Status.NO_RESULT, reason);
	}

	public PaymentResult(int type, int result, Status status) {
		this(type, result, status, null);
	}

	// master constructor
	public PaymentResult(int type, int result, Status status, String reason) {
		this.sdkType = type;
		this.result = result;
		// Negating the ordinal makes every code except NO_RESULT's 0 negative.
		this.errCode = status.ordinal() * -1;
		this.reason = reason;
		// The item code is read at construction time, so a result must be built while the paid
		// item is still the manager's current item.
		this.itemCode = ValriZaApi.getInstance().getPaymentManager().getItemCode();

		try {
			// A failed lookup leaves the empty map, so the getters return null. A null return from
			// the lookup is also possible, which is why the getters check for null.
			itemMap = ItemMapping.getPaySdkItemInfo(itemCode);
		} catch (Exception e) {}
	}

	public int getErrorCode() {
		return errCode;
	}

	public String getItemCode() {
		return itemCode;
	}

	public String getItemName() {
		return itemMap != null ? (String) itemMap.get("itemName") : null;
	}

	public String getItemNumber() {
		return itemMap != null ? (String) itemMap.get("itemNumber") : null;
	}

	public String getItemPrice() {
		return itemMap != null ? (String) itemMap.get("itemPrice") : null;
	}

	public int getMonthly() {
		return monthly;
	}

	public int getPayResult() {
		return result;
	}

	public String getReason() {
		return reason;
	}

	public int getSdkType() {
		return sdkType;
	}

	/* package */ void setMonthly(int monthly) {
		// Package-private setters let classes in this package fill in results after construction;
		// errCode and itemCode stay fixed.
		this.monthly = monthly;
	}

	/* package */ void setPayResult(int result) {
		this.result = result;
	}

	/* package */ void setReason(String reason) {
		this.reason = reason;
	}

	/* package */ void setSdkType(int sdkType) {
		this.sdkType = sdkType;
	}

	@Override
	public String toString() {
		// monthly is not included in the log text.
		String log = "";
		log += "{ itemCode: " + itemCode;
		log += ", sdkType: " + sdkType;
		log += ", payResult: " + result;
		log += ", errCode: " + errCode;
		log += ", reason: " + reason + " }";
		return log;
	}

}
