/*
 * The pinpad that initPinPad prepares: the terminal's built-in secure processor or an external pad.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinPadTypeEnum {
    INTERNAL,
    EXTERNAL
}
