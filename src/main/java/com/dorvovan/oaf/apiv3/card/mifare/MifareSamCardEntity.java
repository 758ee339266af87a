/*
 * Result of a Mifare SAM host authentication: the driver's result code and the two session keys.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class MifareSamCardEntity {

    /** -1 until a result is set, so an entity without one never reads as success. */
    private int result = -1;
    private byte[] sKeyEncrypt;
    private byte[] sKeyMac;

    public MifareSamCardEntity() {
    }

    public MifareSamCardEntity(int result, byte[] sKeyEncrypt, byte[] sKeyMac) {
        this.result = result;
        this.sKeyEncrypt = sKeyEncrypt;
        this.sKeyMac = sKeyMac;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public byte[] getSKeyEncrypt() {
        return sKeyEncrypt;
    }

    public byte[] getSKeyMac() {
        return sKeyMac;
    }
}
