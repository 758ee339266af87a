/*
 * Small helpers of the SDK.
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.common.LogUtils;

import java.lang.reflect.Method;

public class Utils {

    /**
     * The Android system property, read through the hidden SystemProperties.get(String, String)
     * as Model reads it; the default when it is undefined or cannot be read.
     */
    public static String getProperty(String key, String defaultValue) {
        try {
            Class<?> spCls = Class.forName("android.os.SystemProperties");
            Method method = spCls.getMethod("get", String.class, String.class);
            return (String) method.invoke(null, key, defaultValue);
        } catch (ReflectiveOperationException e) {
            LogUtils.error("getProperty {} failed", key, e);
            return defaultValue;
        }
    }
}
