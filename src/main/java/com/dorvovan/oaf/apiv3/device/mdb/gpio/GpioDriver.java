/*
 * The terminal's GPIO lines.
 */
package com.dorvovan.oaf.apiv3.device.mdb.gpio;

public interface GpioDriver {

    /** Drives the line as an output at level 0 or 1; 0 on success, -2 for a bad argument. */
    int setOutPutGpio(GpioInputEnum gpio, int value);
}
