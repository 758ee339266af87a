/*
 * The RuPay transaction type handed to the kernel (the value of tag 9C).
 */
package com.dorvovan.oaf.apiv3.emv;

public enum RupayTransType {
    PURCHASE((byte) 0x00),
    CASH((byte) 0x01),
    PURCHASE_WITH_CASHBACK((byte) 0x09),
    REFUND((byte) 0x20),
    BALANCE_INQUIRY((byte) 0x31);

    private final byte tranType;

    RupayTransType(byte tranType) {
        this.tranType = tranType;
    }

    public byte getTranType() {
        return tranType;
    }
}
