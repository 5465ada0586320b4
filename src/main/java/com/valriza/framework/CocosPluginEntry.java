/*
 * Stores the configuration of one plugin: service, operator, class name, jar, mccmnc, payment type
 * and the onload and default flags. It also creates that plugin on demand. createPlugin loads the
 * named class by reflection, checks that it extends CocosPlugin and instantiates it. It then
 * caches the instance in the public plugin field, so later calls return the same object.
 * CocosPlugin.getPluginType reads the type and pluginClass fields of these entries to find its own
 * sdk type.
 */
package com.valriza.framework;

import android.content.Context;

import com.valriza.LogTag;
import com.valriza.payment.PaymentSdkType;

public class CocosPluginEntry {

    /**
     * These empty-string defaults are always overwritten by the constructor, which may store null.
     */
    public String service = "";
    public String operator = "";
    public String pluginClass = "";
    public String jar = "";
    public String mccmnc = "";
    public boolean onload;
    /**
     * Replaced by the constructor argument; CocosPlugin.getPluginType returns this value for the
     * matching entry.
     */
    public int type = PaymentSdkType.UNKNOWN;
    public CocosPlugin plugin;
    public boolean isDefault;

    public CocosPluginEntry(
            String service,
            String operator,
            String pluginClass,
            String jar,
            String mccmnc,
            int type,
            boolean onload,
            boolean isDefault) {

        this.service = service;
        this.operator = operator;
        this.pluginClass = pluginClass;
        this.jar = jar;
        this.mccmnc = mccmnc;
        this.type = type;
        this.onload = onload;
        this.isDefault = isDefault;
    }

    /**
     * A null class name gives null rather than an exception, which isCocosPlugin then treats as
     * not a plugin.
     */
    private Class getClassByName(Context context, String className) throws Exception, NoClassDefFoundError {
        Class c = null;
        if (className != null) {
            c = Class.forName(className);
        }
        return c;
    }

    private boolean isCocosPlugin(Class cls) {
        boolean isPlugin = false;
        if (cls != null) {
            isPlugin = CocosPlugin.class.isAssignableFrom(cls);
        }
        return isPlugin;
    }

    /**
     * Returns the cached plugin when one exists. Otherwise it loads the class; a missing class, one
     * that is not a CocosPlugin, or one without an accessible no-argument constructor gives null.
     * Initialization is posted to the UI thread, so the plugin returned may not have ccInc yet.
     */
    public CocosPlugin createPlugin(CocosInterface ccInc) {
        // A cached plugin is returned without being initialized again.
        if (plugin != null) {
            return plugin;
        }

        Class cls = null;
        try {
            cls = getClassByName(ccInc.getActivity(), this.pluginClass);
        } catch (NoClassDefFoundError e) {
            LogTag.verbose("getClassByName error: " + e);
        } catch (Exception e) {
            LogTag.verbose("getClassByName error: " + e);
        }

        // 创建新实例
        if (isCocosPlugin(cls)) {
            if (plugin == null) {
                try {
                    plugin = (CocosPlugin) cls.newInstance();
                } catch (IllegalAccessException ex) {
                    LogTag.verbose("newInstance error: " + ex);
                } catch (InstantiationException ex) {
                    LogTag.verbose("newInstance error: " + ex);
                }
            }
            // A final copy is needed because the anonymous Runnable can capture only final locals.
            final CocosInterface inc = ccInc;
            // runOnUiThread runs the Runnable at once when called on the UI thread, so the plugin
            // is initialized before return in that case. From any other thread it is queued. If
            // instantiation failed, the Runnable still runs but does nothing.
            ccInc.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (plugin != null) {
                        plugin.initialize(inc);
                    }
                }
            });
        }
        return plugin;
    }

    /**
     * Returns the text after the last dot of the argument, not of the field: "com.a.PayPlugin"
     * gives "PayPlugin", and a name without a dot comes back whole. A null argument throws
     * NullPointerException.
     */
    public String getClassName(String pluginClass) {
        int pos = pluginClass.lastIndexOf(".");
        if (pos >= 0) {
            return pluginClass.substring(pos + 1, pluginClass.length());
        }
        return pluginClass;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("service[" + service)
                .append("] operator[" + operator)
                .append("] class[" + pluginClass)
                .append("] jar[" + jar)
                .append("] mccmnc[" + mccmnc)
                .append("] onload[" + onload)
                .append("] type[" + type)
                .append("] default[" + isDefault)
                .append("]");
        return b.toString();
    }
}
