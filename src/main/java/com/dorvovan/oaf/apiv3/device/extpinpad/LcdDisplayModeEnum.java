/*
 * Display mode of a line on the external PIN pad screen.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum LcdDisplayModeEnum {
    POSITIVE,
    INVERSE
}
