/*
 * Key algorithm of an external PIN pad key.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum ExtPinPadKeyAlgTypeEnum {
    DES,
    SM4,
    AES
}
