/*
 * How one field is prepared before the secure processor encrypts it in P2PE mode: data appended
 * on the left and right, and the padding to whole cipher blocks.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public class P2PEPaddingConfiguration {
    /**
     * The length is stored apart from the array and nothing here keeps the two equal, so set both
     * together; the same holds for the right side.
     */
    private int leftAppendDataLen;
    private byte[] leftAppendData;
    private int rightAppendDataLen;
    private byte[] rightAppendData;
    /**
     * With CHARACTER_PADDING and the character left at 0, data is filled with zero bytes: 13 bytes
     * under an 8-byte TDES block become 16, the last 3 being 0x00. NO_PADDING leaves the length as
     * given.
     */
    private P2PEPaddingModeEnum encryptPaddingModeEnum = P2PEPaddingModeEnum.CHARACTER_PADDING;
    private byte encryptPaddingCharacter;

    public int getLeftAppendDataLen() {
        return leftAppendDataLen;
    }

    public void setLeftAppendDataLen(int leftAppendDataLen) {
        this.leftAppendDataLen = leftAppendDataLen;
    }

    public byte[] getLeftAppendData() {
        return leftAppendData;
    }

    public void setLeftAppendData(byte[] leftAppendData) {
        this.leftAppendData = leftAppendData;
    }

    public int getRightAppendDataLen() {
        return rightAppendDataLen;
    }

    public void setRightAppendDataLen(int rightAppendDataLen) {
        this.rightAppendDataLen = rightAppendDataLen;
    }

    public byte[] getRightAppendData() {
        return rightAppendData;
    }

    public void setRightAppendData(byte[] rightAppendData) {
        this.rightAppendData = rightAppendData;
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
