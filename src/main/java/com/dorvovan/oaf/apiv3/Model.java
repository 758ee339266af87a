/*
 * Reports device model and hardware traits by reading Android system properties through reflection
 * and falling back to Build.MODEL. The baseband and beeper properties are read once in the static
 * initializer, so later changes to them are not seen. getModel reads its property on every call
 * and folds variants into one name before isPhysicalPinPad compares it.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Model {

    public static final String N3 = "N3";
    public static final String N5 = "N5";
    private static final String MODEL_N62 = "N62";
    private static final String MODEL_N92 = "N92";
    private static final String MODEL_N92B = "N92B";
    private static final String MODEL_N82 = "N82";
    private static final String MODEL_N96 = "N96";
    private static final String MODEL_N6 = "N6";
    private static final String MODEL_N6S = "N6S";
    private static final String MODEL_N89 = "N89";
    private static final String MODEL_CT20 = "CT20";
    private static final String MODEL_CT20P = "CT20P";
    private static final String MODEL_N80 = "N80";
    private static final String MODEL_P100 = "P100";
    private static final String MODEL_UN20 = "UN20";


    private static String sBasebandVer;
    private static String mIsExistBeeper;
    public static final String G870 = "G870";

    static {
        // Runs once at class load, before any of the static methods can be used.
        sBasebandVer = getBasebandVer();
        mIsExistBeeper = getBeeperProperty();
    }


    /**
     * True for every Build.MODEL other than "G870", including unknown models.
     */
    public static boolean isVirtualPinPad() {
        return !Build.MODEL.equals(G870);
    }

    /**
     * When the beeper property is missing or empty, the result is true for N3 or a baseband
     * containing "EC25". Otherwise it is false only if the property is "true" in any letter case.
     */
    public static boolean isWithoutBeeper() {
        //Check if there is a buzzer.
        if (mIsExistBeeper == null || mIsExistBeeper.isEmpty()) {
            return Build.MODEL.equals(N3) || (sBasebandVer != null && sBasebandVer.toUpperCase().contains("EC25"));
        } else {
            LogUtils.info("mIsExistBeeper is {}", mIsExistBeeper);
            return !"true".equals(mIsExistBeeper.toLowerCase());
        }
    }

    private static String getBasebandVer() {
        String baseband = getProperty("gsm.version.baseband");
        LogUtils.debug("基带版本 {}", baseband);
        return baseband;
    }

    private static String getBeeperProperty() {
        String ret = null;
        try {
            ret = getProperty("ro.xgd.beep.exist");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtils.debug("蜂鸣器是否存在 {}", ret);
        return ret;
    }

    /**
     * Calls the hidden SystemProperties.get(String, String) with a null default, so an undefined
     * property yields null. Reflection failures are printed and also yield null. Because get is
     * static, the receiver passed to invoke is ignored.
     */
    private static String getProperty(String property) {
        String ret = null;
        try {
            Class<?> spCls = Class.forName("android.os.SystemProperties");
            Class<?>[] typeArgs = {String.class, String.class};
            Object[] valueArgs = {property, null};
            Method method = spCls.getMethod("get", typeArgs);
            ret = (String) method.invoke(spCls, valueArgs);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * True only for CT20, CT20P or N80, matched case-insensitively against getModel. Any exception
     * is printed and the result stays false.
     */
    public static boolean isPhysicalPinPad() {
        boolean ret = false;
        try {
            String model = getModel();
            if (model.equalsIgnoreCase(MODEL_CT20) || model.equalsIgnoreCase(MODEL_CT20P) || model.equalsIgnoreCase(MODEL_N80)) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Prefers ro.xgd.type and falls back to Build.MODEL when that is null or empty. Any name
     * containing "N5", e.g. "N5 PRO", becomes "N5", and "N6S" becomes "N6".
     */
    public static String getModel() {
        String model = getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        if (model.toUpperCase().contains(N5)) {
            model = N5;
        }
        if (model.equalsIgnoreCase(MODEL_N6) || model.equalsIgnoreCase(MODEL_N6S)) {
            model = MODEL_N6;
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }
}
