/*
 * Whether the PIN keyboard shows each typed digit as a mask character.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardPinMaskModeEnum {
    MASK,
    NO_MASK
}
