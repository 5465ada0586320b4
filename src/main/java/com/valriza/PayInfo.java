package com.valriza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valriza.framework.CocosInterface;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

/**
 * Reads the current payment state from the PaymentManager and returns every value as a String for
 * reporting. Values that are missing or cannot be read come back as null.
 */
public class PayInfo {
	
	private final CocosInterface ccInc;
    private final Context mContext;
    private final ConnectivityManager mConnectMgr;
    private final PaymentManager paymentManager;
	
	/**
	 * The activity must be non-null, because the connectivity service is looked up from it once,
	 * here.
	 */
	public PayInfo(CocosInterface ci) {
		ccInc = ci;
		mContext = ccInc.getActivity();
		mConnectMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		paymentManager = ccInc.getPaymentManager();
	}
	
    /**
     * Only mobile and Wi-Fi networks count as connected. Any other network type, no active
     * network, or an exception all give false.
     */
    private boolean isNetworkConnected() {
    	try {
    		NetworkInfo netInfo = mConnectMgr.getActiveNetworkInfo();
    		if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                	return true;
                else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                	return true;
            }
    	} catch (Exception e) {
    	}
        return false;
    }

    public String getPayTime() {
    	return String.valueOf(paymentManager.getBeginPaymentTime());
    }
    
    public String getChannel() {
    	return ItemMapping.getChannelID();
    }
    
    public String getRecordTime() {
    	return String.valueOf(ccInc.getNetworkTS());
    }
    
    /**
     * Returns "1" when connected and "0" otherwise.
     */
    public String getRecordNetStatus() {
    	boolean isConnected = isNetworkConnected();
    	if(isConnected)
    		return String.valueOf(1);
    	else
    		return String.valueOf(0);
    }
    
    /**
     * A missing pay result makes the chained call throw, and that is reported as null. The other
     * getters wrapped in try below behave the same way.
     */
    public String getMonthly() {
    	try {
    		return String.valueOf(paymentManager.getPayResult().getMonthly());
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    public String getItemCode() {
    	try {
    		return paymentManager.getPayResult().getItemCode();
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    public String getOrderId() {
    	try {
    		return paymentManager.getPayResult().getItemCode();
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    public String getPayChannel() {
    	try {

    		PaymentResult result = paymentManager.getPayResult();
    		return ItemMapping.getPaySDKChannel(result.getItemCode(), result.getSdkType());
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    public String getPayType() {
    	try {
    		return String.valueOf(paymentManager.getPayResult().getSdkType());
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    public String getPayOkButtonStatus() {
    	String status;
    	if(paymentManager.getCustomButtonOkPressed()) {
    		status = String.valueOf(1);
    	} else {
    		status = String.valueOf(0);
    	}
    	return status;
    }
    
    public String getPayCancelButtonStatus() {
    	String status;
    	if(paymentManager.getCustomButtonCancelPressed()) {
    		status = String.valueOf(1);
    	} else {
    		status = String.valueOf(0);
    	}
    	return status;
    }
    
    /**
     * Returns null until isPayDone() is true, even when a result object already exists.
     */
    public String getPayResult() {
    	String payResult = null;
		try {
			PaymentResult result = paymentManager.getPayResult();
			if (paymentManager.isPayDone()) {
				payResult = String.valueOf(result.getPayResult());
			}
		} catch (Exception e) {
			
		}
		return payResult;
    }
    
    public String getPayResultParam() {
    	String payResultParam = null;
		try {
			PaymentResult result = paymentManager.getPayResult();
			if (paymentManager.isPayDone()) {
				payResultParam = result.getReason();
			}
		} catch (Exception e) {
			
		}
		return payResultParam;
    }
    
    /**
     * This call is not wrapped in try, so an exception from the manager reaches the caller.
     */
    public String getPayResultTime() {
		return paymentManager.isPayDone() ? 
				String.valueOf(paymentManager.getEndPaymentTime()) : null;
    }
    
    public String getCustomOrderId() {
    	return paymentManager.getCustomOrderId();
    }
    
    // custom theme
    public String getCustomThemeVersion() {
    	return paymentManager.getThemeVersion();
    }
}
