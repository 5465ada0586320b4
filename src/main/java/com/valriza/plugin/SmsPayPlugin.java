/*
 * On the do_payment action, fetches the item's SMS address and body through getSdkParam and keeps
 * them in fields. It then opens the pay dialog with the app name and the item's name, price and
 * number taken from the call's args. getSmsAddress and getSmsBody return whatever the latest
 * do_payment stored, so they are null before the first one. Init, enter and exit actions are only
 * logged, and any other action returns false.
 */
package com.valriza.plugin;

import com.valriza.Config;
import com.valriza.ItemMapping;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * SMS payment plugin: do_payment reads the item's smsAddress and smsBody from its pay element and
 * shows the pay dialog; the dialog's OK sends that SMS through the payment manager.
 */
public class SmsPayPlugin extends CocosPlugin {

    private String smsAddress;
    private String smsBody;

    @Override
    protected boolean execute(String action, CocosArgs args, Object callbackId) throws Exception {
        if (Config.ACTION_DO_PAYMENT.equals(action)) {
            // A missing element throws ItemNotFoundException, which the payment manager reports.
            smsAddress = getSdkParam("smsAddress");
            smsBody = getSdkParam("smsBody");

            Map<String, String> params = new HashMap<String, String>();
            params.put("contentName", ccInc.getAppInfo().getAppName());
            params.put(ItemMapping.ITEM_NAME, args.getString(ItemMapping.ITEM_NAME));
            params.put(ItemMapping.ITEM_PRICE, args.getString(ItemMapping.ITEM_PRICE));
            params.put(ItemMapping.ITEM_NUMBER, args.getString(ItemMapping.ITEM_NUMBER));
            // The fields are set before the dialog opens, so the getters already hold this item's
            // values when OK is pressed.
            showPayDialog(this, params);
            return true;
        }

        // Nothing to set up or tear down for SMS payment.
        if (Config.ACTION_INIT_SDK.equals(action) || Config.ACTION_ENTER_GAME.equals(action)
                || Config.ACTION_EXIT_GAME.equals(action)) {
            LogTag.debug("SmsPayPlugin action: " + action);
            return true;
        }
        return false;
    }

    @Override
    public String getSmsAddress() {
        return smsAddress;
    }

    @Override
    public String getSmsBody() {
        return smsBody;
    }
}
