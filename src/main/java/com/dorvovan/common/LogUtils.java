/*
 * Logging for the SDK and the demo: slf4j-style "{}" placeholders, a trailing Throwable is logged
 * with its stack trace. Output goes through slf4j, which the slf4j-android binding hands to
 * android.util.Log.
 */
package com.dorvovan.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger("Dorvovan");

    public static void debug(String format, Object... args) {
        LOGGER.debug(format, args);
    }

    public static void info(String format, Object... args) {
        LOGGER.info(format, args);
    }

    public static void warn(String format, Object... args) {
        LOGGER.warn(format, args);
    }

    public static void error(String format, Object... args) {
        LOGGER.error(format, args);
    }
}
