/*
 * Type of the key a DUKPT (AES) key derives (ANSI X9.24-3): its value is the code sent to the
 * device.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptAESGenerateKeyTypeEnum {
    TDEA2(0),
    TDEA3(1),
    AES128(2),
    AES192(3),
    AES256(4);

    private final int value;

    DukptAESGenerateKeyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
