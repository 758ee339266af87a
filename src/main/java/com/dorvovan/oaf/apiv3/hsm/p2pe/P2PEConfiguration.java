/*
 * The P2PE settings the card reader hands to the secure processor: the key (scheme, cipher, mode,
 * index, DUKPT key usage, IV), how many leading and trailing PAN digits stay visible, whether the
 * expiry and CVV are ciphered, and the padding of each swiped or keyed-in field. A padding
 * configuration left null means no appended data and padding with zero bytes.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * Plain fields with defaults and no checks between them; whatever reads this object gets each
 * value exactly as set, so settings that must agree are kept in step by the caller.
 */
public class P2PEConfiguration {
    /**
     * The ordinal is what is sent, so reordering the constants of any of these enums changes the
     * value the secure processor receives.
     */
    private P2PEKeySchemeModeEnum keySchemeModeEnum = P2PEKeySchemeModeEnum.DUKPT;
    private P2PEAlgTypeEnum algTypeEnum = P2PEAlgTypeEnum.TYPE_TDES;
    private P2PECalcModeEnum calcModeEnum = P2PECalcModeEnum.CBC;
    /**
     * Under the TDES default the ordinal of this value is sent; with an AES type this field is
     * read as a key usage instead, so check it whenever algTypeEnum changes.
     */
    private P2PEDukptModeEnum dukptKeyModeEnum = P2PEDukptModeEnum.DATA_REQUEST_MODE;
    /**
     * Left at 0 unless set; nothing here checks its range.
     */
    private int keyIndex;
    /**
     * Both default to ciphered, so expiry and CVV leave the secure processor encrypted unless
     * switched to PLAINTEXT_MODE.
     */
    private P2PEExpiredDateMode expiredDateMode = P2PEExpiredDateMode.CIPHERTEXT_MODE;
    private P2PECvvMode cvvMode = P2PECvvMode.CIPHERTEXT_MODE;
    /**
     * For the 19-digit PAN 6222021234567890123 the defaults keep 622202 and 0123 visible and mask
     * the 9 digits between them.
     */
    private int preLenPanMask = 6;
    private int sufLenPanMask = 4;
    /**
     * Null until set; the getter and setter pass the array itself, so later changes to the
     * caller's array show up here.
     */
    private byte[] iv;
    /**
     * One padding setting per field, each independent: setting one track's padding does not apply
     * it to the other fields.
     */
    private P2PEPaddingConfiguration MSRTrack1PaddingConfiguration;
    private P2PEPaddingConfiguration MSRTrack2PaddingConfiguration;
    private P2PEPaddingConfiguration MSRTrack3PaddingConfiguration;
    private P2PEPaddingConfiguration MSRPanPaddingConfiguration;
    private P2PEPaddingConfiguration MSRExpiredDatePaddingConfiguration;
    private P2PEPaddingConfiguration manualPanPaddingConfiguration;

    public P2PEKeySchemeModeEnum getKeySchemeModeEnum() {
        return keySchemeModeEnum;
    }

    public void setKeySchemeModeEnum(P2PEKeySchemeModeEnum keySchemeModeEnum) {
        this.keySchemeModeEnum = keySchemeModeEnum;
    }

    public P2PEAlgTypeEnum getAlgTypeEnum() {
        return algTypeEnum;
    }

    public void setAlgTypeEnum(P2PEAlgTypeEnum algTypeEnum) {
        this.algTypeEnum = algTypeEnum;
    }

    public P2PECalcModeEnum getCalcModeEnum() {
        return calcModeEnum;
    }

    public void setCalcModeEnum(P2PECalcModeEnum calcModeEnum) {
        this.calcModeEnum = calcModeEnum;
    }

    public P2PEDukptModeEnum getDukptKeyModeEnum() {
        return dukptKeyModeEnum;
    }

    public void setDukptKeyModeEnum(P2PEDukptModeEnum dukptKeyModeEnum) {
        this.dukptKeyModeEnum = dukptKeyModeEnum;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public P2PEExpiredDateMode getExpiredDateMode() {
        return expiredDateMode;
    }

    public void setExpiredDateMode(P2PEExpiredDateMode expiredDateMode) {
        this.expiredDateMode = expiredDateMode;
    }

    public P2PECvvMode getCvvMode() {
        return cvvMode;
    }

    public void setCvvMode(P2PECvvMode cvvMode) {
        this.cvvMode = cvvMode;
    }

    public int getPreLenPanMask() {
        return preLenPanMask;
    }

    /**
     * Stored as given, with no check against the PAN length or against sufLenPanMask.
     */
    public void setPreLenPanMask(int preLenPanMask) {
        this.preLenPanMask = preLenPanMask;
    }

    public int getSufLenPanMask() {
        return sufLenPanMask;
    }

    public void setSufLenPanMask(int sufLenPanMask) {
        this.sufLenPanMask = sufLenPanMask;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public P2PEPaddingConfiguration getMSRTrack1PaddingConfiguration() {
        return MSRTrack1PaddingConfiguration;
    }

    public void setMSRTrack1PaddingConfiguration(P2PEPaddingConfiguration MSRTrack1PaddingConfiguration) {
        this.MSRTrack1PaddingConfiguration = MSRTrack1PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack2PaddingConfiguration() {
        return MSRTrack2PaddingConfiguration;
    }

    public void setMSRTrack2PaddingConfiguration(P2PEPaddingConfiguration MSRTrack2PaddingConfiguration) {
        this.MSRTrack2PaddingConfiguration = MSRTrack2PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack3PaddingConfiguration() {
        return MSRTrack3PaddingConfiguration;
    }

    public void setMSRTrack3PaddingConfiguration(P2PEPaddingConfiguration MSRTrack3PaddingConfiguration) {
        this.MSRTrack3PaddingConfiguration = MSRTrack3PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRPanPaddingConfiguration() {
        return MSRPanPaddingConfiguration;
    }

    public void setMSRPanPaddingConfiguration(P2PEPaddingConfiguration MSRPanPaddingConfiguration) {
        this.MSRPanPaddingConfiguration = MSRPanPaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRExpiredDatePaddingConfiguration() {
        return MSRExpiredDatePaddingConfiguration;
    }

    public void setMSRExpiredDatePaddingConfiguration(P2PEPaddingConfiguration MSRExpiredDatePaddingConfiguration) {
        this.MSRExpiredDatePaddingConfiguration = MSRExpiredDatePaddingConfiguration;
    }

    public P2PEPaddingConfiguration getManualPanPaddingConfiguration() {
        return manualPanPaddingConfiguration;
    }

    public void setManualPanPaddingConfiguration(P2PEPaddingConfiguration manualPanPaddingConfiguration) {
        this.manualPanPaddingConfiguration = manualPanPaddingConfiguration;
    }
}
