/*
 * DUKPT algorithm; the ordinal is the code sent to the device.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptAlgorithmModeEnum {
    DES,
    AES
}
