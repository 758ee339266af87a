/*
 * How much of the screen the PIN keyboard takes.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardViewModeEnum {
    FULL_SCREEN,
    HALF_SCREEN
}
