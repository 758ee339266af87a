/*
 * Kind of a work key under a master key.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum WorkKeyTypeEnum {
    MACKEY,
    PINKEY,
    TDKEY,
    ENCRYPTIONKEY
}
