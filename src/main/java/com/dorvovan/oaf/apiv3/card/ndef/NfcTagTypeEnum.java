/*
 * NFC Forum tag types the terminal can emulate; the value is the tag type number.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public enum NfcTagTypeEnum {
    T2T(2),
    T4T(4);

    private final int value;

    NfcTagTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
