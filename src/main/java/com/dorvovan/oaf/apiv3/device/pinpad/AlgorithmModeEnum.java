/*
 * Key algorithm of the pinpad: chosen by setAlgorithmMode for later key writes, or passed with an encrypted master key.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum AlgorithmModeEnum {
    DES,
    AES
}
