/*
 * How one field is prepared before the secure processor encrypts it in P2PE mode: data appended
 * on the left and right, and the padding to whole cipher blocks.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public class P2PEPaddingConfiguration {
    private int leftAppendDataLen;
    private byte[] leftAppendData;
    private int rightAppendDataLen;
    private byte[] rightAppendData;
    private P2PEPaddingModeEnum encryptPaddingModeEnum = P2PEPaddingModeEnum.CHARACTER_PADDING;
    private byte encryptPaddingCharacter;

    public int getLeftAppendDataLen() {
        return leftAppendDataLen;
    }

    public byte[] getLeftAppendData() {
        return leftAppendData;
    }

    /** The data and its length, which are sent separately. */
    public void setLeftAppendData(byte[] leftAppendData) {
        this.leftAppendData = leftAppendData;
        this.leftAppendDataLen = leftAppendData == null ? 0 : leftAppendData.length;
    }

    public int getRightAppendDataLen() {
        return rightAppendDataLen;
    }

    public byte[] getRightAppendData() {
        return rightAppendData;
    }

    public void setRightAppendData(byte[] rightAppendData) {
        this.rightAppendData = rightAppendData;
        this.rightAppendDataLen = rightAppendData == null ? 0 : rightAppendData.length;
    }

    public P2PEPaddingModeEnum getEncryptPaddingModeEnum() {
        return encryptPaddingModeEnum;
    }

    public void setEncryptPaddingModeEnum(P2PEPaddingModeEnum encryptPaddingModeEnum) {
        this.encryptPaddingModeEnum = encryptPaddingModeEnum;
    }

    public byte getEncryptPaddingCharacter() {
        return encryptPaddingCharacter;
    }

    public void setEncryptPaddingCharacter(byte encryptPaddingCharacter) {
        this.encryptPaddingCharacter = encryptPaddingCharacter;
    }
}
