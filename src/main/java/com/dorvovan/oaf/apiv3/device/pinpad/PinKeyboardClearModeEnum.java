/*
 * What the clear key of the PIN keyboard removes.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardClearModeEnum {
    CLEAR_ALL,
    CLEAR_LAST
}
