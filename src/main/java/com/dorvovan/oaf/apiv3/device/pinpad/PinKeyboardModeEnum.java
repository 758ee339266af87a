/*
 * Whether the PIN keyboard keeps its digits in place or shuffles them.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardModeEnum {
    FIXED,
    RANDOM
}
