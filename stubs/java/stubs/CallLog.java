/*
 * Not a stand-in itself: the record the analytics and push stand-ins (FlurryAgent, CCAnalyse,
 * CCAccount, CCMission, CCPayment, CCPurchase, CCVirtualCurrency, CCPush) keep of the calls they
 * get, one line per call ("Class.method(arg, arg)"; a Context as its class's simple name), so the
 * run can print them and tests can read the values the game computed.
 */
package stubs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CallLog {

    private static final List<String> calls = new ArrayList<>();

    public static synchronized void add(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            sb.append(i == 0 ? "" : ", ").append(arg instanceof Context ? arg.getClass().getSimpleName() : arg);
        }
        calls.add(sb.append(')').toString());
    }

    /** The calls so far, oldest first. */
    public static synchronized List<String> all() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
