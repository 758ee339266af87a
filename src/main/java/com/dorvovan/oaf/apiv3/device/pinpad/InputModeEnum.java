/*
 * What inputText accepts from the keypad.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum InputModeEnum {
    NUMBER,
    AMOUNT,
    TEXT
}
