/*
 * The terminal's GPIO lines; GPIO_INPUT_0_0 is line 0 of group 0.
 */
package com.dorvovan.oaf.apiv3.device.mdb.gpio;

public enum GpioInputEnum {

    GPIO_INPUT_0_0
}
