/*
 * The card a search found: its slot, and for a swiped card the tracks, card number, expiry,
 * service code and per-track errors (ciphertext and the masked card number in P2PE mode); for a
 * contactless card its type. The slot monitors fill the fields directly.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Holds what a card search found as package-private fields, so classes in the reader package can
 * assign any field directly, while outside callers go through the accessors. Fields that are never
 * assigned keep Java's defaults: null for the strings and enums, false for the flags. A caller
 * should therefore check the slot and test for null before reading the track or contactless
 * fields.
 */
public class CardInfoEntity {
    CardSlotTypeEnum cardExistslot;
    boolean isICC;
    String tk1;
    String tk2;
    String tk3;
    String cardNo;
    String maskCardNo;
    String expiredDate;
    String serviceCode;
    String csn;
    /**
     * The three track error fields and rfCardType have getters but no setters, so only code in
     * this package can give them values.
     */
    TrackErrorEnum tk1ErrInfo;
    TrackErrorEnum tk2ErrInfo;
    TrackErrorEnum tk3ErrInfo;
    RfCardTypeEnum rfCardType;
    /**
     * This flag and isAppInSredWhiteList can be set from outside through their setters, unlike the
     * track error fields.
     */
    boolean isInCardBin;
    boolean isAppInSredWhiteList;

    public CardSlotTypeEnum getCardExistslot() {
        return cardExistslot;
    }

    public void setCardExistslot(CardSlotTypeEnum cardExistslot) {
        this.cardExistslot = cardExistslot;
    }

    public boolean isICC() {
        return isICC;
    }

    public void setICC(boolean isICC) {
        this.isICC = isICC;
    }

    public String getTk1() {
        return tk1;
    }

    public void setTk1(String tk1) {
        this.tk1 = tk1;
    }

    public String getTk2() {
        return tk2;
    }

    public void setTk2(String tk2) {
        this.tk2 = tk2;
    }

    public String getTk3() {
        return tk3;
    }

    public void setTk3(String tk3) {
        this.tk3 = tk3;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getMaskCardNo() {
        return maskCardNo;
    }

    public void setMaskCardNo(String maskCardNo) {
        this.maskCardNo = maskCardNo;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    /**
     * csn has a setter but no getter, so code outside the package can write it but cannot read it
     * back.
     */
    public void setCsn(String csn) {
        this.csn = csn;
    }

    /**
     * Returns null when no package code assigned an error for track 1, so null does not say
     * whether the track was read.
     */
    public TrackErrorEnum getTk1ErrInfo() {
        return tk1ErrInfo;
    }

    public TrackErrorEnum getTk2ErrInfo() {
        return tk2ErrInfo;
    }

    public TrackErrorEnum getTk3ErrInfo() {
        return tk3ErrInfo;
    }

    /**
     * Returns null unless package code assigned the contactless card type.
     */
    public RfCardTypeEnum getRfCardType() {
        return rfCardType;
    }

    public boolean isInCardBin() {
        return isInCardBin;
    }

    public void setInCardBin(boolean inCardBin) {
        isInCardBin = inCardBin;
    }

    public boolean isAppInSredWhiteList() {
        return isAppInSredWhiteList;
    }

    public void setAppInSredWhiteList(boolean appInSredWhiteList) {
        isAppInSredWhiteList = appInSredWhiteList;
    }
}
