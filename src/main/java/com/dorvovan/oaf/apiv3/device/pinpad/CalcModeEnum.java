/*
 * Direction of a cipher operation.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum CalcModeEnum {
    DECRYPT,
    ENCRYPT
}
