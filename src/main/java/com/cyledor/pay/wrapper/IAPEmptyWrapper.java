/*
 * Wrapper chosen for op type EDITON_NONE. init reports finished at once, and every purchase shows
 * an alert asking for a SIM card, then reports failure with the item id as payload.
 */
package com.cyledor.pay.wrapper;

import com.cyledor.pay.IAPWrapper;
import com.cyledor.util.Logger;
import com.cyledor.util.ToolUtils;

public class IAPEmptyWrapper extends IAPWrapper
{

    @Override
    public boolean isEtype()
    {
        return true;
    }
    @Override
    public void init()
    {
        Logger.d("IAPEmptyWrapper init");
        if (this.mInitCallBack != null) {
            this.mInitCallBack.onInitFinished();
        }
    }

    @Override
    public int getPayType()
    {
        return 0;
    }

    @Override
    public void buyItem(String orderID, String itemId)
    {
        ToolUtils.showAlertDialog(_activity, "请使用SIM卡！！");
        sendPayCallBack(PayCallBackEmum.ECallBackFaild, itemId);
    }

}
