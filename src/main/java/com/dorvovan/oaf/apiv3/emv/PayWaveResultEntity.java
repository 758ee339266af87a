/*
 * The terminal verification results (TVR, 5 bytes) and transaction status information (TSI,
 * 2 bytes) of the last contactless transaction.
 */
package com.dorvovan.oaf.apiv3.emv;

public class PayWaveResultEntity {
    byte[] tvr;
    byte[] tsi;

    public byte[] getTvr() {
        return tvr;
    }

    public byte[] getTsi() {
        return tsi;
    }
}
