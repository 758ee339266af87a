/*
 * A customised P2PE encryption request: the rules that say what the secure processor encrypts,
 * and the padding to whole cipher blocks.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public class P2PECustomizedEncryptionEntity {
    private byte[] dataEncryptionRules;
    private P2PEPaddingModeEnum encryptPaddingModeEnum = P2PEPaddingModeEnum.CHARACTER_PADDING;
    private byte encryptPaddingCharacter;

    public byte[] getDataEncryptionRules() {
        return dataEncryptionRules;
    }

    public void setDataEncryptionRules(byte[] dataEncryptionRules) {
        this.dataEncryptionRules = dataEncryptionRules;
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
