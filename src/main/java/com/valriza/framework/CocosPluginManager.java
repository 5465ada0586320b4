/*
 * Loads plugin descriptions from an encrypted plugins.xml asset into a map keyed by payment type,
 * creates plugin objects on demand or at startup, and routes calls, messages and activity
 * lifecycle events to them. Call init or loadPlugins before anything else, since every other
 * method reads the entries map that loading fills. Plugins are built lazily through each entry's
 * createPlugin, and the lifecycle methods only reach entries whose plugin field is already set.
 */
package com.valriza.framework;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.valriza.LogTag;
import com.valriza.payment.PaymentSdkType;
import com.valriza.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CocosPluginManager {

    /**
     * Keyed by each entry's type, so two plugin tags with the same type keep only the one parsed
     * last.
     */
    private final HashMap<Integer, CocosPluginEntry> entries = new HashMap<Integer, CocosPluginEntry>();
    /**
     * Set to true once the asset opens, even if parsing then fails; it stays false only when
     * opening or reading the asset throws.
     */
    private boolean loaded;
    private final CocosInterface ccInc;

    public CocosPluginManager(CocosInterface ccInc) {
        this.ccInc = ccInc;
    }

    // Reads the whole stream and decrypts it; returns null if decryption fails.
    private String decryptionMapperFile(InputStream in, String key) {

        // Reads one byte at a time; if a read throws, the error is logged and decryption still
        // runs on the bytes gathered so far.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            int ch;
            while ((ch = in.read()) != -1) {
                stream.write(ch);
            }
        } catch (Exception e) {
            LogTag.verbose("decryptionMapperFile error: " + e);
        }
        StringBuffer sb = new StringBuffer();
        // Turns the bytes into text with the platform default charset before they are decrypted.
        sb.append(stream.toString());
        String content = null;
        try {
            content = PBAESUtils.decrypt("111222", sb.toString());
        } catch (Exception e) {
            content = null;
        }
        return content;
    }

    // Parse plugins.xml
    private boolean parseFromAsset(InputStream in) {
        if (in == null) {
            return false;
        }

        // If decryption returns null or an empty string, content stays null and is passed to the
        // parser as it is.
        InputStream content = null;
        String xmlstr = decryptionMapperFile(in, "111222");
        if (!TextUtils.isEmpty(xmlstr)) {
            content = new ByteArrayInputStream(xmlstr.getBytes());
        }

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(content, "UTF-8");

            String service = "";
            boolean onload = false;
            boolean isDefault = false;

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        // Only plugin tags create entries. Attributes are read as given, and a
                        // missing service, class, operator, jar or mccmnc stays null.
                        if (xpp.getName().equals("plugin")) {

                            service = xpp.getAttributeValue(null, "service");
                            String pluginClass = xpp.getAttributeValue(null, "class");
                            String operator = xpp.getAttributeValue(null, "operator");
                            String jar = xpp.getAttributeValue(null, "jar");
                            String mccmnc = xpp.getAttributeValue(null, "mccmnc");
                            // A missing type falls back to PaymentSdkType.UNKNOWN. A non-numeric
                            // value throws, ends parsing through the outer catch and returns
                            // false, but entries added before it stay in the map.
                            int type = (xpp.getAttributeValue(null, "type") == null) ? PaymentSdkType.UNKNOWN : Integer.valueOf(xpp.getAttributeValue(null, "type")).intValue();
                            // Only the exact lowercase string "true" turns these flags on; "TRUE"
                            // or "1" leave them false.
                            onload = "true".equals(xpp.getAttributeValue(null, "onload"));
                            isDefault = "true".equals(xpp.getAttributeValue(null, "default"));

                            CocosPluginEntry entry = new CocosPluginEntry(service, operator, pluginClass, jar, mccmnc, type, onload, isDefault);
                            addEntry(entry);
                        }
                        break;
                }

                try {
                    // A parse error here is only logged, and eventType keeps its last value.
                    eventType = xpp.next();
                } catch (XmlPullParserException e) {
                    LogTag.verbose(e.toString());
                } catch (Exception e) {
                    LogTag.verbose(e.toString());
                }
            }

            return true;

        } catch (Exception e) {
            LogTag.verbose("parseFromAsset error: " + e);
            return false;
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    // Show an error toast if plugins.xml cannot be parsed.
    private void pluginConfigurationMissing() {
        ccInc.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(ccInc.getActivity(), "ERROR: plugin.xml is missing. Add plugins.xml to assets folder.", Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public void addEntry(CocosPluginEntry entry) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.verbose("PluginEntry: " + entry);
        }
        entries.put(entry.type, entry);
    }

    /**
     * Drops plugin references without calling onDestroy, unlike onDestroy below.
     */
    public void clearPluginObjects() {
        for (CocosPluginEntry entry : entries.values()) {
            if (entry.plugin != null) {
                entry.plugin = null;
            }
        }
    }

    /**
     * Returns true only when the plugin accepted the action and the callback context reports it
     * finished. An unknown type sends a CLASS_NOT_FOUND_EXCEPTION result, and a false from execute
     * sends INVALID_ACTION; both return false.
     */
    public boolean exec(int type, String action, Object callbackId, JSONObject message) throws Exception {

        boolean callbackRemoved = false;

        LogTag.info("call exec(): type=" + type + ", action=" + action + ", callback=" + callbackId + ", rawArgs=" + message);

        CocosCallbackCtx callbackCtx = new CocosCallbackCtx(callbackId);
        CocosPlugin plugin = getPlugin(type);
        if (plugin == null) {
            CocosPluginResult cr = new CocosPluginResult(CocosPluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
            callbackCtx.sendPluginResult(cr);
            LogTag.warn("Call to unknown plugin: " + type + ". " + cr.getMessage());
        } else {
            boolean result = plugin.execute(action, message, callbackId);
            if (!result) {
                callbackCtx.sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.INVALID_ACTION));
            } else {
                callbackCtx.sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.OK));
                // The OK result is sent before isFinished is read, so the returned flag reflects
                // the context after that send.
                callbackRemoved = callbackCtx.isFinished();
            }
        }
        return callbackRemoved;
    }

    public HashMap<Integer, CocosPluginEntry> getEntries() {
        return entries;
    }

    public CocosPluginEntry getEntry(int type) {
        if (entries != null) {
            return entries.get(Integer.valueOf(type));
        }
        return null;
    }

    /**
     * Scans every entry instead of using the map key; the first match wins, and null means no
     * entry of that type.
     */
    public String getMccmnc(int type) {
        for (CocosPluginEntry entry : entries.values()) {
            if (entry.type == type) {
                return entry.mccmnc;
            }
        }
        return null;
    }

    /**
     * Returns the existing plugin, or whatever createPlugin returns for an entry that has none
     * yet. It returns null when no entry has this type.
     */
    public CocosPlugin getPlugin(int type) {
        for (CocosPluginEntry entry : entries.values()) {
            if (entry.type == type) {
                if (entry.plugin == null) {
                    return entry.createPlugin(ccInc);
                }
                return entry.plugin;
            }
        }
        return null;
    }

    /**
     * With post set, loading and startup run inside the Runnable handed to ccInc.postMessage. The
     * logged cost then covers only handing it over, not the loading itself.
     */
    public void init(boolean post) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("pluginmanager init start");
        }
        long st = System.currentTimeMillis();
        if (post) {
            ccInc.postMessage(new Runnable() {

                @Override
                public void run() {
                    // Loading must come first, because startupPlugins only walks entries that
                    // loadPlugins has just put into the map.
                    loadPlugins();
                    startupPlugins();
                }
            }, post, 0L);
        } else {
            loadPlugins();
            startupPlugins();
        }

        long ed = System.currentTimeMillis();
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("pluginmanager init cost: %dms", ed - st);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadPlugins() {

        // Clearing first means a reload drops every earlier entry along with any plugin object it
        // held.
        entries.clear();
        loaded = false;

        InputStream in = null;
        try {
            in = ccInc.getActivity().getResources().getAssets().open("plugins.xml");
            // A false result shows a toast but still lets loaded become true on the next line.
            if (!parseFromAsset(in)) {
                pluginConfigurationMissing();
            }
            loaded = true;
        } catch (Exception e) {
            LogTag.verbose("load error: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void onDestroy() {
        for (CocosPluginEntry entry : entries.values()) {
            if (entry.plugin != null) {
                // Each live plugin is told to shut down and then unlinked, so a later getPlugin
                // builds a new one.
                entry.plugin.onDestroy();
                entry.plugin = null;
            }
        }
    }

    public void onNewIntent(Intent intent) {
        for (CocosPluginEntry entry : entries.values()) {
            if (entry.plugin != null) {
                entry.plugin.onNewIntent(intent);
            }
        }
    }

    public void onPause(boolean multitasking) {
        for (CocosPluginEntry entry : entries.values()) {
            if (entry.plugin != null) {
                entry.plugin.onPause(multitasking);
            }
        }
    }

    public void onResume(boolean multitasking) {
        for (CocosPluginEntry entry : entries.values()) {
            if (entry.plugin != null) {
                entry.plugin.onResume(multitasking);
            }
        }
    }

    public Object postMessage(String id, Object data) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.verbose("postMessage(): id=" + id + ", data=" + data);
        }

        Object ret = null;
        // Plugins are asked in HashMap order, which is not the order of the XML, and only plugins
        // already created take part.
        for (CocosPluginEntry entry : entries.values()) {
            if (entry.plugin != null) {
                ret = entry.plugin.onMessage(id, data);
                if (ret != null) // 如果返回任何非null值则返回
                {
                    return ret;
                }
            }
        }
        // Only reached when no plugin gave a non-null reply; the host interface then answers
        // instead.
        ret = ccInc.onMessage(id, data);

        return ret;
    }

    public void startupPlugins() {
        for (CocosPluginEntry entry : entries.values()) {
            // Creates only plugins marked onload that do not exist yet, so calling it twice does
            // not build duplicates.
            if (entry.onload && (entry.plugin == null)) {
                entry.createPlugin(ccInc);
            }
        }
    }

    public void startupPlugins(String mccmnc) {
        for (CocosPluginEntry entry : entries.values()) {
            // Matches by substring, so an entry whose mccmnc lists several codes in one string
            // starts for any code contained in it.
            if (entry.mccmnc != null && entry.mccmnc.contains(mccmnc) && (entry.plugin == null)) {
                entry.createPlugin(ccInc);
            }
        }
    }

    public void startupPlugins(int type) {
        for (CocosPluginEntry entry : entries.values()) {
            // Starts at most the one entry stored for this type, and only if its plugin has not
            // been created.
            if (entry.type == type && (entry.plugin == null)) {
                entry.createPlugin(ccInc);
            }
        }
    }

}
