/*
 * Reports true when the class named by FEATURE_OPTION can be loaded.
 */
package com.valriza.util;

/**
 * Tells whether the device runs Mediatek's telephony framework.
 */
public class MediatekPlatformUtil {

    private static final String FEATURE_OPTION = "com.mediatek.common.featureoption.FeatureOption";

    public static boolean isMediatekPlatform() {
        try {
            Class.forName(FEATURE_OPTION);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
